package com.evvirix.adnavplayer.data.download

/** Итог загрузки одной версии контента. */
data class DownloadedAsset(
    val contentVersionId: String,
    /** Локальный путь скачанного файла. */
    val localPath: String,
    val sizeBytes: Long,
    val success: Boolean,
    val error: String? = null,
)
