/*
 * Checks the crash watchdog and keep-alive alarms that the app sets up under Robolectric. The
 * default uncaught exception handler should record each crash and schedule an RTC_WAKEUP alarm
 * that relaunches PlayerActivity. A repeating one-minute alarm should target KeepAliveReceiver,
 * which starts the player depending on what AppVisibility reports.
 */
package com.evvirix.adnavplayer.lite

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import com.evvirix.adnavplayer.runtime.AppVisibility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WatchdogTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @Test
    fun `a crash is remembered and the player relaunched, later when it crashes in a loop`() {
        // The !! fails the test if no default handler was installed. The test calls the handler
        // directly instead of crashing a thread.
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        for (crash in 1..4) {
            val before = System.currentTimeMillis()
            handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom $crash"))
            // The latest RTC_WAKEUP alarm is taken as this crash's relaunch. The delay is measured
            // from before the call, hence the 1 s of slack below.
            val relaunch = alarms.scheduledAlarms.filter { it.type == AlarmManager.RTC_WAKEUP }.maxBy { it.triggerAtTime }
            val delay = relaunch.triggerAtTime - before
            // The first three crashes should relaunch after about 3 s; the fourth counts as a
            // crash loop and waits about 60 s.
            val expected = if (crash <= 3) 3_000L else 60_000L
            assertTrue("crash $crash: $delay", delay in expected..expected + 1_000)
            assertEquals(PlayerActivity::class.java.name, shadowOf(relaunch.operation).savedIntent.component!!.className)
        }
        // All four crash times should be kept as a comma-joined list in the lite_watchdog
        // preferences.
        val kept = app.getSharedPreferences("lite_watchdog", Context.MODE_PRIVATE).getString("crash_times", "")!!
        assertEquals(4, kept.split(',').size)
    }

    @Test
    fun `the keep-alive alarm wakes the receiver, which brings back a player that never came up or hid too long`() {
        val keepAlive = alarms.scheduledAlarms.single { it.interval == 60_000L }
        assertEquals(KeepAliveReceiver::class.java.name, shadowOf(keepAlive.operation).savedIntent.component!!.className)

        val receiver = KeepAliveReceiver()
        val now = System.currentTimeMillis()
        // A pause at time 0 stands for a player that never came up, so the receiver should start
        // the activity.
        AppVisibility.onPaused(0)
        receiver.onReceive(app, Intent())
        assertEquals(PlayerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Paused 30 s ago: nothing should start. Paused 61 s ago, below: the player should be
        // started again.
        AppVisibility.onResumed(); AppVisibility.onPaused(now - 30_000)
        receiver.onReceive(app, Intent())
        assertNull(shadowOf(app).nextStartedActivity)

        AppVisibility.onPaused(now - 61_000)
        receiver.onReceive(app, Intent())
        assertEquals(PlayerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
