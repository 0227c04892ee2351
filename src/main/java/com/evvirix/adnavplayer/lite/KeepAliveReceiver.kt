package com.evvirix.adnavplayer.lite

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** Fired by the keep-alive alarm. Launches the player if it is not running, and brings it back
 *  when [Watchdog.shouldBringToFront] reports it has stayed hidden too long. */
class KeepAliveReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val now = System.currentTimeMillis()
        // Both markers unset means the player has not come up or recorded any state, so it is
        // launched instead of being checked.
        if (Watchdog.hiddenAtMs == 0L && !Watchdog.resumed) {
            // Player not alive — launch it.
            Watchdog.bringToFront(ctx)
            return
        }
        // Player alive; check the hidden threshold.
        if (Watchdog.shouldBringToFront(now)) {
            Log.i("LiteWatchdog", "player hidden > 60 s — bringing back")
            Watchdog.bringToFront(ctx)
        }
    }
}
