package com.evvirix.adnavplayer.lite

import android.content.Context
import android.net.ConnectivityManager
import android.os.StatFs
import com.evvirix.adnavplayer.playback.ScreenStatusPolicy
import java.io.File
import java.io.IOException
import okhttp3.Interceptor

/**
 * Сбор сигналов для опционального индикатора на экране.
 * Вся интерпретация (пороги, приоритеты) — чистая [ScreenStatusPolicy]; здесь только ввод/вывод.
 */
object ScreenStatus {

    /** Epoch ms последнего успешного ответа сервера. */
    @Volatile var lastOkMs: Long = 0
    /** Epoch ms последней ошибки сети + её краткая причина. */
    @Volatile var lastFailMs: Long = 0
    /**
     * Written only on an IOException and never cleared after a later success; ScreenStatusPolicy
     * receives both timestamps to decide which is newer.
     */
    @Volatile var failReason: String? = null
    @Volatile var downloadTotal: Int = 0
    @Volatile var downloadDone: Int = 0

    /** true, если активный пакет есть, но сейчас по расписанию ничего не играет. */
    @Volatile var noSchedule: Boolean = false

    /** Интерцептор: фиксирует исходы вызовов к серверу. */
    val interceptor = Interceptor { chain ->
        try {
            val resp = chain.proceed(chain.request())
            // Any HTTP response counts as a success, 4xx and 5xx included; only a transport-level
            // IOException counts as a failure.
            lastOkMs = System.currentTimeMillis()
            resp
        } catch (e: IOException) {
            // The reason is written before the timestamp, so a reader that sees the new lastFailMs
            // also finds a matching reason rather than the previous one.
            failReason = ScreenStatusPolicy.reasonOf(e)
            lastFailMs = System.currentTimeMillis()
            // The exception is rethrown so callers still see the failure; this interceptor only
            // records it.
            throw e
        }
    }

    /** Собрать Status из накопленных сигналов (StatFs + ConnectivityManager). Доступ к файлам — через [mediaDir]. */
    fun compute(context: Context, mediaDir: () -> File, playing: Boolean): ScreenStatusPolicy.Status {
        val netUp = runCatching {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Falls back to the deprecated activeNetworkInfo because it is a single synchronous
            // call that works on every API level.
            @Suppress("DEPRECATION") cm.activeNetworkInfo?.isConnected == true
        }.getOrDefault(true) // не смогли узнать — считаем «есть»
        // Null means free space is unknown (missing directory, StatFs failure); the policy must
        // treat null differently from zero.
        val freeBytes = runCatching {
            val st = StatFs(mediaDir().path)
            // Both factors are converted to Long before multiplying; an Int product overflows
            // above 2 GiB, e.g. 1,000,000 blocks × 4096 bytes.
            st.availableBlocks.toLong() * st.blockSize.toLong()
        }.getOrNull()
        return ScreenStatusPolicy.compute(
            nowMs = System.currentTimeMillis(),
            networkConnected = netUp,
            lastServerOkMs = lastOkMs,
            lastServerFailMs = lastFailMs,
            failReason = failReason,
            downloadDone = downloadDone,
            downloadTotal = downloadTotal,
            noSchedule = noSchedule,
            diskFreeBytes = freeBytes,
            playing = playing,
        )
    }
}
