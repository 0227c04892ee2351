/*
 * Checks the release endpoint for the lite channel, downloads and hash-verifies the APK, then
 * installs it through a privileged shell. checkAndInstall runs under a mutex and records the check
 * time in shared preferences, which autoCheckDue reads back. It maps the HTTP response to an
 * outcome for AppUpdateDecision and passes Install decisions to install. install reuses an already
 * verified file or downloads a fresh one, checks the archive's package and version, prunes old
 * files, and waits for playback to end before installing.
 */
package com.evvirix.adnavplayer.lite

import android.content.Context
import android.util.Log
import com.evvirix.adnavplayer.data.AppReleaseDto
import com.evvirix.adnavplayer.update.ApkFiles
import com.evvirix.adnavplayer.update.AppUpdateDecision
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Обновление Lite: тихая установка `pm install -r` через привилегированную оболочку.
// Перед установкой скачанный пакет разбирается PackageManager'ом и требуется одновременно:
//  • packageName == packageName нашего приложения;
//  • versionCode == versionCode из релиза.
class LiteUpdater(private val context: Context, private val runtime: Runtime) {

    private val prefs = context.getSharedPreferences("lite_update", Context.MODE_PRIVATE)
    private val dir = File(context.filesDir, ApkFiles.DIR_NAME).apply { mkdirs() }
    /**
     * The mutex serialises whole check-and-install runs, so concurrent calls do not download into
     * the same partial file at once.
     */
    private val lock = Mutex()

    /**
     * A stored value of 0 means no check was ever recorded, and it is passed as null rather than
     * as a timestamp.
     */
    fun autoCheckDue(now: Long, runtimeStarted: Long) =
        AppUpdateDecision.autoCheckDue(now, runtimeStarted, prefs.getLong(K_LAST_CHECK, 0).takeIf { it > 0 })

    /**
     * Returns an error message to surface, or null when the app is up to date
     * or the privileged install succeeded. Uses the shared [AppUpdateDecision].
     */
    suspend fun checkAndInstall(bearer: String): String? = lock.withLock {
        // The timestamp is written with commit before the network call, so a failed request still
        // counts as a check for autoCheckDue.
        prefs.edit().putLong(K_LAST_CHECK, System.currentTimeMillis()).commit()
        val resp = Net.api.getLatestApp(bearer, null, CHANNEL)
        val outcome = when (resp.code()) {
            // A 200 response with no body becomes an error, and the ETag header travels with the
            // release.
            200 -> resp.body()?.let {
                AppUpdateDecision.LatestOutcome.Ok(it, resp.headers()["ETag"])
            } ?: AppUpdateDecision.LatestOutcome.Error("empty body")
            204 -> AppUpdateDecision.LatestOutcome.NoRelease
            else -> AppUpdateDecision.LatestOutcome.Error("HTTP ${resp.code()}")
        }
        when (val d = AppUpdateDecision.decide(outcome, BuildConfig.VERSION_CODE)) {
            is AppUpdateDecision.Decision.Install -> install(bearer, d.release)
            is AppUpdateDecision.Decision.UpToDate -> {
                Log.i(TAG, "up to date: ${d.reason}")
                null
            }
            is AppUpdateDecision.Decision.Rejected -> d.reason
            is AppUpdateDecision.Decision.Unavailable -> d.reason
        }
    }

    private suspend fun install(bearer: String, v: AppReleaseDto): String? {
        val apk = File(dir, ApkFiles.apkName(v.versionCode))
        val sha = v.sha256!!
        // A file left by an earlier run is reused only if it still matches the hash; otherwise it
        // is downloaded again.
        if (!(apk.exists() && ApkFiles.isVerified(apk, sha))) {
            // The download goes to a partial file that is renamed only after verification, so the
            // final apk name refers to a hash-checked file.
            val tmp = File(dir, apk.name + ApkFiles.PART_SUFFIX)
            val resp = Net.api.downloadApp(bearer, v.versionCode, CHANNEL)
            val body = resp.body()
            if (!resp.isSuccessful || body == null) return "download HTTP ${resp.code()}"
            FileOutputStream(tmp).use { out ->
                body.byteStream().use { it.copyTo(out, 65536) }
            }
            if (!ApkFiles.isVerified(tmp, sha)) {
                tmp.delete()
                return "sha256 mismatch"
            }
            if (!tmp.renameTo(apk)) return "cannot rename apk"
        }

        // Проверяется до root-установки: apk с чужим пакетом или versionCode
        // не доходит до `pm install -r`.
        val info = context.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)
        if (info == null || info.packageName != context.packageName || info.versionCode != v.versionCode) {
            // Deleting the rejected file forces a fresh download on the next run instead of
            // reusing it.
            apk.delete()
            return "foreign apk: ${info?.packageName} ${info?.versionCode}"
        }
        // Удаление устаревших файлов из каталога обновлений.
        dir.listFiles()?.let { files ->
            ApkFiles.staleFiles(files.toList(), v.versionCode, BuildConfig.VERSION_CODE).forEach { it.delete() }
        }

        Log.i(TAG, "installing ${v.versionName} (${v.versionCode})")
        // Пока идёт воспроизведение, ждём до 600 секунд перед установкой.
        var waited = 0
        // Each iteration waits one second, so the loop ends after at most 600 iterations, about
        // ten minutes, and installation then proceeds even if playback continues.
        while (runtime.playing && waited < 600) {
            delay(1_000)
            waited++
        }
        // A world-readable file and a traversable directory let the privileged pm process read the
        // apk from app-private storage.
        apk.setReadable(true, false)
        dir.setExecutable(true, false)
        return if (Root.privileged("pm install -r ${apk.absolutePath}")) {
            null
        } else "silent install failed: ${Root.lastError}"
    }

    private companion object {
        const val TAG = "LiteUpdater"
        /**
         * The channel is sent with both the release query and the download request.
         */
        const val CHANNEL = "lite"
        const val K_LAST_CHECK = "last_check"
    }
}
