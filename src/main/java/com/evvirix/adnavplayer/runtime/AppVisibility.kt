package com.evvirix.adnavplayer.runtime

/**
 * Видимость приложения + «когда показывали/скрывали» — общее процесс-состояние
 * плеера:
 *  - onResumed → приложение показано;
 *  - onPaused → приложение скрыто.
 */
object AppVisibility {
    /**
     * Each field is volatile on its own. A reader can see resumed change before the matching
     * timestamp does.
     */
    @Volatile
    var resumed: Boolean = false
        private set

    /** ms, когда приложение последний раз ушло в фон; 0, если ещё не скрывалось. */
    @Volatile
    var lastHiddenAtMs: Long = 0L
        private set

    /** ms, когда приложение последний раз было показано; 0, если ещё не показывалось. */
    @Volatile
    var lastShownAtMs: Long = 0L
        private set

    /**
     * true, если приложение скрыто сейчас (`!resumed`) либо последний уход в фон
     * случился не раньше [startedAtMs] (даже если с тех пор оно снова показано).
     * Иначе (всё это время на переднем плане) → false.
     */
    fun hiddenSince(startedAtMs: Long): Boolean =
        !resumed || lastHiddenAtMs >= startedAtMs

    fun onResumed(nowMs: Long = System.currentTimeMillis()) {
        // Only resumed and lastShownAtMs change here, so lastHiddenAtMs keeps the previous hide
        // time that hiddenSince relies on.
        resumed = true
        lastShownAtMs = nowMs
    }

    fun onPaused(nowMs: Long = System.currentTimeMillis()) {
        resumed = false
        lastHiddenAtMs = nowMs
    }
}
