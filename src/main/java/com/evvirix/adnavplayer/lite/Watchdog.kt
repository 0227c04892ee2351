/*
 * Keeps the player process running and visible. installCrashHandler records crash times in
 * SharedPreferences, schedules a relaunch of PlayerActivity after a delay chosen by
 * WatchdogPolicy, and kills the process. scheduleKeepAlive sets a repeating alarm that wakes
 * KeepAliveReceiver. shouldBringToFront and bringToFront reorder a hidden player back on top,
 * using the visibility that PlayerActivity reports to AppVisibility on resume and pause.
 */
package com.evvirix.adnavplayer.lite

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import android.os.SystemClock
import android.util.Log
import com.evvirix.adnavplayer.runtime.AppVisibility
import com.evvirix.adnavplayer.watchdog.WatchdogPolicy

/**
 * Сторож плеера: перезапуск после падения (пауза по [WatchdogPolicy]), будильник keep-alive для
 * [KeepAliveReceiver] и возврат плеера на передний план.
 */
object Watchdog {
    private const val TAG = "LiteWatchdog"
    private const val PREFS = "lite_watchdog"
    private const val K_CRASHES = "crash_times"

    val resumed: Boolean get() = AppVisibility.resumed
    val hiddenAtMs: Long get() = AppVisibility.lastHiddenAtMs

    /** Обновление Lite не сообщает о занятости, поэтому updateBusy всегда false. */
    fun shouldBringToFront(nowMs: Long): Boolean =
        WatchdogPolicy.shouldBringToFront(resumed, hiddenAtMs, nowMs, updateBusy = false)

    fun bringToFront(ctx: Context) {
        ctx.startActivity(playerIntent(ctx).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    /** Падение: запоминаем время (переживает процесс), ставим перезапуск и завершаем процесс. */
    fun installCrashHandler(ctx: Context) {
        val app = ctx.applicationContext
        // Replaces the default handler for every thread, so any uncaught exception ends in a
        // relaunch and kill rather than the system crash path.
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            Log.e(TAG, "crash in ${thread.name}", e)
            val now = System.currentTimeMillis()
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Times are stored comma-separated; entries that do not parse as Long are dropped.
            val before = prefs.getString(K_CRASHES, "")!!.split(',').mapNotNull { it.toLongOrNull() }
            val times = WatchdogPolicy.keepCrashTimes(before + now, now)
            // commit() writes synchronously, which matters because the process is killed two lines
            // later.
            prefs.edit().putString(K_CRASHES, times.joinToString(",")).commit()
            relaunchIn(app, WatchdogPolicy.restartDelayMs(times, now))
            Process.killProcess(Process.myPid())
        }
    }

    /** Повторяющийся будильник: раз в [WatchdogPolicy.HIDDEN_GRACE_MS] будит [KeepAliveReceiver]. */
    fun scheduleKeepAlive(ctx: Context) {
        // The fixed request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent, so calling
        // this again replaces the alarm instead of adding another.
        val intent = PendingIntent.getBroadcast(ctx, 0, Intent(ctx, KeepAliveReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        alarms(ctx).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + WatchdogPolicy.HIDDEN_GRACE_MS, WatchdogPolicy.HIDDEN_GRACE_MS, intent)
    }

    /** Перезапуск по команде: плеер поднимется через [WatchdogPolicy.RESTART_DELAY_MS]. */
    fun restartNow(ctx: Context) {
        relaunchIn(ctx, WatchdogPolicy.RESTART_DELAY_MS)
        Process.killProcess(Process.myPid())
    }

    private fun relaunchIn(ctx: Context, delayMs: Long) {
        Log.w(TAG, "relaunch in $delayMs ms")
        val intent = PendingIntent.getActivity(ctx, 0, playerIntent(ctx),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // A wall-clock RTC alarm with wakeup fires even if the device sleeps after the process
        // dies.
        alarms(ctx).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, intent)
    }

    /**
     * NEW_TASK is needed because these intents start the activity from non-activity contexts and
     * from alarms.
     */
    private fun playerIntent(ctx: Context) =
        Intent(ctx, PlayerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private fun alarms(ctx: Context) = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
}
