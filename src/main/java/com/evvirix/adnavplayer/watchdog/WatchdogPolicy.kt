package com.evvirix.adnavplayer.watchdog

/**
 * Decisions for the service watchdog, kept as pure functions
 * with no Android dependencies.
 *
 * After the app has been hidden for a grace period, it is brought back to the front.
 * During updates the relaunch is suppressed.
 *
 * When the service crashes repeatedly within a time window, the restart
 * uses a longer pause than the usual restart.
 */
internal object WatchdogPolicy {

  /** How long (ms) to wait after being hidden before bringing the app to the front. */
  const val HIDDEN_GRACE_MS = 60_000L

  /** Delay (ms) before restarting the service after it died. */
  const val RESTART_DELAY_MS = 3_000L
  /**
   * Crash window of 600000 ms, that is 10 minutes.
   */
  const val CRASH_WINDOW_MS = 600_000L    // 10 хвилин
  const val CRASH_LOOP_THRESHOLD = 3      // більше — значить цикл
  const val CRASH_LOOP_DELAY_MS = 60_000L // пауза при циклі

  /** Delay (ms) before a restart after the service has died; longer when it crashes in a loop. */
  fun restartDelayMs(crashTimesMs: List<Long>, nowMs: Long): Long {
    // Only crashes from 0 to 600000 ms ago count, inclusive at both ends; times later than nowMs
    // give a negative gap and are skipped.
    val recent = crashTimesMs.count { nowMs - it in 0..CRASH_WINDOW_MS }
    // Strictly greater, so the fourth recent crash is the first to get the 60 s pause; three
    // crashes still restart after 3 s.
    return if (recent > CRASH_LOOP_THRESHOLD) CRASH_LOOP_DELAY_MS else RESTART_DELAY_MS
  }

  /** Keeps only crash times inside the crash window, at most the last 20. */
  fun keepCrashTimes(crashTimesMs: List<Long>, nowMs: Long): List<Long> =
    crashTimesMs.filter { nowMs - it in 0..CRASH_WINDOW_MS }.takeLast(20)

  /**
   * Whether to bring the app back to the front.
   */
  fun shouldBringToFront(
    resumed: Boolean,
    hiddenAtMs: Long,
    nowMs: Long,
    updateBusy: Boolean,
  ): Boolean =
    !resumed && !updateBusy && hiddenAtMs > 0 && nowMs - hiddenAtMs >= HIDDEN_GRACE_MS
}
