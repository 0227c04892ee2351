package com.evvirix.adnavplayer.data.download

/**
 * Единые правила именования локальных файлов контента:
 * `downloadDir/<contentVersionId>.<ext>`.
 *
 * Ключ файла — `contentVersionId`. Расширение берётся из MIME-типа
 * ответа с fallback на расширение в URL, а при неизвестном типе — [EXT_VIDEO].
 */
internal object AssetFileNames {

    const val EXT_VIDEO = "mp4"
    const val EXT_JPEG = "jpg"
    const val EXT_PNG = "png"
    const val EXT_WEBP = "webp"

    /** Все расширения, под которыми контент лежит в downloadDir (видео + картинки). */
    val KNOWN_EXTENSIONS = listOf(EXT_VIDEO, EXT_JPEG, EXT_PNG, EXT_WEBP)

    /**
     * Excludes mp4, so isImage is false for every video file.
     */
    private val IMAGE_EXTENSIONS = setOf(EXT_JPEG, EXT_PNG, EXT_WEBP)

    /**
     * Расширение для файла версии: сначала MIME-тип ответа, затем расширение в URL,
     * иначе [EXT_VIDEO].
     */
    fun extensionFor(contentType: String?, url: String?): String =
        fromMime(contentType) ?: fromUrl(url) ?: EXT_VIDEO

    /** Расширение по MIME-типу (параметры вроде `;charset=` отбрасываются); null, если неизвестно. */
    fun fromMime(contentType: String?): String? {
        // Parameters and case are stripped first, so "Image/JPEG; charset=x" matches as
        // "image/jpeg".
        val mime = contentType?.substringBefore(';')?.trim()?.lowercase()
        if (mime.isNullOrEmpty()) return null
        return when {
            mime == "image/jpeg" || mime == "image/jpg" || mime == "image/pjpeg" -> EXT_JPEG
            mime == "image/png" -> EXT_PNG
            mime == "image/webp" -> EXT_WEBP
            // Every video subtype, including webm, is saved with the mp4 extension.
            mime.startsWith("video/") -> EXT_VIDEO
            else -> null
        }
    }

    /** Расширение по последнему сегменту URL (без query/fragment); null, если неизвестно. */
    fun fromUrl(url: String?): String? {
        // Fragment and query are cut before taking the last segment, so "a/clip.MOV?x=1#t" gives
        // "clip.MOV" and then mp4.
        val last = url?.substringBefore('#')?.substringBefore('?')?.substringAfterLast('/')
            ?.takeIf { it.contains('.') } ?: return null
        return when (last.substringAfterLast('.').lowercase()) {
            EXT_VIDEO, "m4v", "mov", "webm", "mkv" -> EXT_VIDEO
            EXT_JPEG, "jpeg" -> EXT_JPEG
            EXT_PNG -> EXT_PNG
            EXT_WEBP -> EXT_WEBP
            else -> null
        }
    }

    /** Полное имя файла версии: `<versionId>.<ext>`. */
    fun fileName(versionId: String, ext: String): String = "$versionId.$ext"

    /**
     * Ключ contentVersionId по имени файла в downloadDir, либо null,
     * если файл не наш (нет известного расширения или пустое имя).
     */
    fun versionIdOf(fileName: String): String? {
        // Only the text after the last dot is checked, so "a.b.jpg" yields key "a.b", and ".mp4"
        // yields null because the key is empty.
        val ext = fileName.substringAfterLast('.', missingDelimiterValue = "").lowercase()
        if (ext !in KNOWN_EXTENSIONS) return null
        return fileName.substringBeforeLast('.').ifEmpty { null }
    }

    /** Относится ли файл к картинкам (по расширению локального пути). */
    fun isImage(path: String): Boolean =
        path.substringAfterLast('.', missingDelimiterValue = "").lowercase() in IMAGE_EXTENSIONS
}
