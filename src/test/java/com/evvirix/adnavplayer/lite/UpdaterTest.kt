/*
 * Checks LiteUpdater's install gate against a mock server. The test builds real APKs with aapt,
 * advertises their version code, size and sha256, and expects a file to be kept only when the
 * hash, package name and version code all match the release. The served file, hash and code are
 * vars, so the route lambdas read their current values on every call.
 */
package com.evvirix.adnavplayer.lite

import com.evvirix.adnavplayer.update.ApkFiles
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {

    /** A real APK made by aapt from a manifest naming [pkg] and versionCode 17. */
    private fun apk(dir: File, pkg: String): File {
        val manifest = File(dir, "AndroidManifest.xml").apply {
            writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg" android:versionCode="17" android:versionName="1.3.7-lite"/>""")
        }
        val out = File(dir, "$pkg.apk")
        val p = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path)
            .redirectErrorStream(true).start()
        check(p.waitFor() == 0) { p.inputStream.bufferedReader().readText() }
        return out
    }

    @Test
    fun `a release is installed only when its hash, package and versionCode match`() {
        val f = RuntimeFixture()
        val dir = File(f.app.cacheDir, "apks").apply { mkdirs() }
        val ours = apk(dir, f.app.packageName)
        // The same versionCode 17, but under another package name.
        val foreign = apk(dir, "com.example.other")
        var served = ours
        var sha = "0".repeat(64)
        var code = 17
        f.device("/app/latest") { json("""{"version_code":$code,"version_name":"1.3.7-lite","size_bytes":${served.length()},"sha256":"$sha","download_url":null}""") }
        // Routes both download codes, so each one serves whatever file served holds at that
        // moment.
        for (c in 17..18) f.device("/app/download/$c") { MockResponse().setBody(Buffer().write(served.readBytes())) }
        val updater = LiteUpdater(f.app, f.app.runtime)
        // The fixture's first token, sent as the bearer for the update calls.
        val bearer = "Bearer ${f.tokens[0]}"
        val installed = File(f.app.filesDir, "updates/${ApkFiles.apkName(17)}")

        // The advertised hash is not the served APK's, so checkAndInstall should report a mismatch
        // and nothing is kept under the name for 17.
        assertEquals("sha256 mismatch", runBlocking { updater.checkAndInstall(bearer) })
        assertFalse(installed.exists())

        // Another package, and a versionCode other than the release's: deleted, never installed.
        served = foreign; sha = ApkFiles.sha256Hex(foreign); code = 18
        assertEquals("foreign apk: com.example.other 17", runBlocking { updater.checkAndInstall(bearer) })
        assertFalse(File(f.app.filesDir, "updates/${ApkFiles.apkName(18)}").exists())

        served = ours; sha = ApkFiles.sha256Hex(ours); code = 17
        // null means success. The installed file must hash to the release hash, and the
        // latest-release call must ask for the lite channel.
        assertNull(runBlocking { updater.checkAndInstall(bearer) })
        assertEquals(sha, ApkFiles.sha256Hex(installed))
        assertEquals("lite", f.calls("/app/latest").last().requestUrl!!.queryParameter("channel"))
    }
}
