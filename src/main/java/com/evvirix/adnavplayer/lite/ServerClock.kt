package com.evvirix.adnavplayer.lite

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import okhttp3.Interceptor

/**
 * Время сервера поверх системных часов устройства. По каждому ответу сравниваем
 * заголовок `Date` со своим [System.currentTimeMillis] → `offset = serverTime - (before+after)/2`.
 * `now() = device + offset`. Сдвиг меньше [TRUST_DEVICE_WITHIN_MS] считаем нулевым и доверяем
 * часам устройства. До первого ответа оффсет 0.
 */
object ServerClock {
    private const val TRUST_DEVICE_WITHIN_MS = 3_000L

    @Volatile var offsetMs: Long = 0L
        private set
    @Volatile var synced: Boolean = false
        private set

    /** Интерцептор: парсит `Date` ответа и обновляет оффсет. */
    val interceptor = Interceptor { chain ->
        val sentAt = System.currentTimeMillis()
        val resp = chain.proceed(chain.request())
        // The midpoint of send and receive splits the round trip evenly: sent at 1000, received at
        // 1400 gives localMid 1200.
        val localMid = (sentAt + System.currentTimeMillis()) / 2
        // If the Date header is missing or fails to parse, the previous offset and synced flag
        // stay as they are.
        resp.header("Date")?.let { parse(it) }?.let { serverMs ->
            // Внутри окна доверия приоритет у часов устройства.
            val measured = serverMs - localMid
            // Example: server 10,000 ms ahead counts as offset 10000, while a 2,500 ms drift is
            // set to 0. The Date header has one-second precision, so smaller drifts are noise.
            offsetMs = if (abs(measured) < TRUST_DEVICE_WITHIN_MS) 0L else measured
            synced = true
        }
        resp
    }

    /** Текущее время сервера (ms). */
    fun now(): Long = System.currentTimeMillis() + offsetMs

    private fun parse(raw: String): Long? = try {
        // A new formatter on every call, because SimpleDateFormat is not thread-safe and
        // interceptors can run concurrently.
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }
            .parse(raw)?.time
    } catch (e: Exception) {
        null
    }

    /** Время в формате ISO-8601 (UTC, с миллисекундами). */
    fun iso(epochMs: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(epochMs)
}
