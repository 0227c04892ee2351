/*
 * Reports process CPU share, device RAM use and disk use for the media directory's filesystem, as
 * percentages rounded to two decimals. Any metric that fails comes back null without affecting the
 * others. CPU is measured against the previous sample() call, or construction for the first call,
 * so calls share the lastCpu and lastWall state.
 */
package com.evvirix.adnavplayer.lite

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.os.StatFs
import android.os.SystemClock
import java.io.File

/** CPU/RAM/диск: CPU — доля процессорного времени процесса за интервал между замерами, RAM — ActivityManager, диск — StatFs. */
class Health(context: Context, private val mediaDir: () -> File) {
    data class Sample(val cpu: Double?, val mem: Double?, val disk: Double?)

    private val am = context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    private var lastCpu = Process.getElapsedCpuTime()
    private var lastWall = SystemClock.elapsedRealtime()

    fun sample(): Sample = Sample(cpu(), mem(), disk())

    /** Доля в процентах: CPU-время процесса / (Δwall × ядер). */
    private fun cpu(): Double? = runCatching {
        val nowCpu = Process.getElapsedCpuTime()
        val nowWall = SystemClock.elapsedRealtime()
        // If two calls fall in the same millisecond, dw is 0 and the result is null, but the
        // baseline still moves forward.
        val dw = nowWall - lastWall
        val pct = if (dw <= 0) null
        else (nowCpu - lastCpu).toDouble() * 100.0 / (dw.toDouble() * java.lang.Runtime.getRuntime().availableProcessors())
        lastCpu = nowCpu
        lastWall = nowWall
        pct?.coerceIn(0.0, 100.0)?.round2()
    }.getOrNull()

    private fun mem(): Double? = runCatching {
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        if (mi.totalMem <= 0) null else ((mi.totalMem - mi.availMem) * 100.0 / mi.totalMem).round2()
    }.getOrNull()

    private fun disk(): Double? = runCatching {
        val st = StatFs(mediaDir().path)
        // Counts are widened to Long before multiplying so large volumes do not overflow Int.
        val total = st.blockCount.toLong() * st.blockSize
        val avail = st.availableBlocks.toLong() * st.blockSize
        if (total <= 0) null else ((total - avail) * 100.0 / total).round2()
    }.getOrNull()

    /**
     * Rounds to hundredths, for example 33.3333 → 33.33.
     */
    private fun Double.round2() = Math.round(this * 100.0) / 100.0
}
