package com.evvirix.adnavplayer.update

import java.io.File
import java.security.MessageDigest

/**
 * Чистые (без android.Context) правила подсистемы обновлений — утилиты над
 * [File]: имена APK, проверка sha256, политика очистки.
 */
object ApkFiles {

    const val DIR_NAME = "updates"
    const val PART_SUFFIX = ".part"
    private const val PREFIX = "adnav-player-"
    private const val SUFFIX = ".apk"

    /** Имя файла целевой версии. */
    fun apkName(versionCode: Int): String = "$PREFIX$versionCode$SUFFIX"

    /** Из имени файла обновления — versionCode, либо null (чужой файл). */
    fun versionCodeOf(fileName: String): Int? {
        // The prefix and suffix are checked together. "adnav-player-7.apk.part" fails the suffix
        // check and gives null.
        if (!fileName.startsWith(PREFIX) || !fileName.endsWith(SUFFIX)) return null
        return fileName.removePrefix(PREFIX).removeSuffix(SUFFIX).toIntOrNull()
    }

    /** SHA-256 файла потоком (синхронно — вызывать на IO-диспетчере). */
    fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            // read returns -1 only at end of stream. A zero-length read is passed on to update as
            // an empty chunk.
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string. A negative byte such as -1 prints as "ff".
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * true, если файл существует, непустой и его sha256 совпал с ожидаемым
     * (без учёта регистра).
     */
    fun isVerified(file: File, expectedSha256: String): Boolean =
        file.isFile && file.length() > 0 &&
            sha256Hex(file).equals(expectedSha256, ignoreCase = true)

    /**
     * Чистая политика очистки (без [File]-операций): какие файлы из [files]
     * подлежат удалению.
     * - `.part` (незавершённый) — всегда;
     * - APK ≤ [installedVersionCode] (уже поставлен) — всегда;
     * - APK > installed, но не [keepVersionCode] — удалить;
     *   иначе (ждёт установки) — оставить.
     * Файлы с чужими именами не возвращаются.
     */
    fun staleFiles(
        files: List<File>,
        keepVersionCode: Int?,
        installedVersionCode: Int,
    ): List<File> = files.filter { file ->
        val name = file.name
        when {
            // Any name ending in ".part" is removed, even one without the updater prefix. Finished
            // APKs end in ".apk", so they never match this branch.
            name.endsWith(PART_SUFFIX) -> true
            else -> {
                // Names without the prefix and suffix, or with a number too large for Int, give
                // null. Such files are kept, never deleted.
                val vc = versionCodeOf(name) ?: return@filter false
                when {
                    // Example: with installed 42, the files for 41 and 42 go, 43 kept as keep
                    // stays, and 44 goes.
                    vc <= installedVersionCode -> true
                    // A null keepVersionCode means nothing is pending, so every APK newer than
                    // installed is removed too.
                    keepVersionCode != null && vc == keepVersionCode -> false
                    else -> true
                }
            }
        }
    }
}
