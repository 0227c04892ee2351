package com.evvirix.adnavplayer.playback

/**
 * Чистая логика строки статуса: из текущих сигналов (сеть, связь с сервером, докачка,
 * свободное место, расписание) вычисляет одну строку статуса.
 */
object ScreenStatusPolicy {

    /**
     * Свободного места ниже этого — предупреждение о нехватке памяти.
     */
    const val LOW_DISK_BYTES: Long = 100 * 1024 * 1024L

    /**
     * Сколько после успешного ping отказ сервера ещё не показывается как «связи нет».
     */
    const val SERVER_GRACE_MS: Long = 90_000L

    /** Серьёзность строки статуса. При OK строки нет. */
    enum class Level { OK, INFO, WARN, ERROR }

    /** @property text null при [Level.OK] — строку не показывать. */
    data class Status(val level: Level, val text: String?)

    /**
     * @param nowMs текущее время, в той же шкале, что и [lastServerOkMs]/[lastServerFailMs].
     * @param networkConnected  есть ли подключение к сети.
     * @param lastServerOkMs    последний успешный ping сервера (0 = ещё не было).
     * @param lastServerFailMs  последний отказ ping сервера.
     * @param failReason        короткая причина отказа (см. [reasonOf]), если есть.
     * @param downloadDone      сколько роликов уже загружено из [downloadTotal].
     * @param downloadTotal     сколько роликов всего нужно загрузить.
     * @param noSchedule        на этом экране нет расписания.
     * @param diskFreeBytes     свободное место; null = не замерено.
     * @param playing           идёт показ — к ошибкам связи добавляется «показ из памяти».
     */
    fun compute(
        nowMs: Long,
        networkConnected: Boolean,
        lastServerOkMs: Long,
        lastServerFailMs: Long,
        failReason: String?,
        downloadDone: Int,
        downloadTotal: Int,
        noSchedule: Boolean,
        diskFreeBytes: Long?,
        playing: Boolean,
    ): Status {
        /**
         * Appended only to the two connection errors, so the viewer knows playback continues from
         * stored content.
         */
        val cachedSuffix = if (playing) " · показ из памяти" else ""
        // Нет сети вообще — остальные проверки не имеют смысла.
        if (!networkConnected) {
            return Status(Level.ERROR, "Нет сети (Wi-Fi / SIM)$cachedSuffix")
        }
        // Сеть есть, но сервер не отвечает; одиночный отказ в пределах SERVER_GRACE_MS после удачи не считается.
        val serverDown = lastServerFailMs > lastServerOkMs &&
            (lastServerOkMs == 0L || nowMs - lastServerOkMs >= SERVER_GRACE_MS)
        if (serverDown) {
            val why = failReason?.let { ": $it" } ?: ""
            return Status(Level.ERROR, "Нет связи с сервером$why$cachedSuffix")
        }
        // Часть роликов ещё не загружена — показываем прогресс.
        if (downloadTotal > 0 && downloadDone < downloadTotal) {
            return Status(Level.INFO, "Загрузка роликов $downloadDone/$downloadTotal")
        }
        // Мало свободного места.
        if (diskFreeBytes != null && diskFreeBytes < LOW_DISK_BYTES) {
            // Shown in whole MiB, rounded down: 52 428 800 bytes gives "50 MB". A null value means
            // not measured and never warns.
            return Status(Level.WARN, "Мало места: ${diskFreeBytes / (1024L * 1024L)} МБ")
        }
        // Для экрана нет расписания.
        if (noSchedule) {
            return Status(Level.WARN, "Нет расписания для экрана")
        }
        return Status(Level.OK, null)
    }

    /**
     * Коротко о причине сбоя ping — человеческий текст по типу исключения,
     * иначе простое имя его класса.
     */
    fun reasonOf(e: Throwable): String = when (e.javaClass.simpleName) {
        "UnknownHostException" -> "DNS (нет интернета?)"
        "ConnectException" -> "сервер не отвечает"
        "SocketTimeoutException" -> "таймаут"
        "SSLHandshakeException",
        "SSLProtocolException",
        "SSLException" -> "SSL (проверьте время на плате)"
        else -> e.javaClass.simpleName
    }
}
