package com.evvirix.adnavplayer.data.appliedpackage

/**
 * Один файл в плейлисте применённого пакета.
 * sizeBytes — размер файла в байтах.
 * playlistIndex — логический индекс в плейлисте.
 * durationMs — целевая длительность показа в мс.
 */
data class AppliedAsset(
    val contentVersionId: String,
    val localPath: String,
    val sizeBytes: Long,
    val playlistIndex: Int,
    val playlistItemId: String?,
    val bookingId: String?,
    val durationMs: Int? = null,
    val widget: AppliedWidget? = null
)
