/*
 * Checks the app-update decision rules, the naming and SHA-256 checks for update files, and the
 * extension and version-id rules for downloaded asset files. Every decision call uses installed
 * version 16. Outcomes of the latest-release query are passed in as LatestOutcome values, so no
 * network is involved. Files are written to a temporary directory.
 */
package com.evvirix.adnavplayer.update

import com.evvirix.adnavplayer.data.AppReleaseDto
import com.evvirix.adnavplayer.data.download.AssetFileNames
import com.evvirix.adnavplayer.update.AppUpdateDecision.Decision
import com.evvirix.adnavplayer.update.AppUpdateDecision.LatestOutcome
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateRulesTest {
    /**
     * A well-formed 64-character lowercase hex hash.
     */
    private val sha = "a".repeat(64)
    private fun release(code: Int, size: Long? = 1000, hash: String? = sha) = AppReleaseDto(code, "v$code", size, hash, null)
    /**
     * The installed version code is fixed at 16.
     */
    private fun decide(outcome: LatestOutcome, requested: Int? = null, cached: AppReleaseDto? = null) =
        AppUpdateDecision.decide(outcome, 16, requested, cached)

    @Test
    fun `a newer sound release installs, anything else is up to date, rejected or unavailable`() {
        assertEquals(Decision.Install(release(17)), decide(LatestOutcome.Ok(release(17), null)))
        assertTrue(decide(LatestOutcome.Ok(release(16), null)) is Decision.UpToDate)
        // A release equal to or older than the installed one counts as up to date, not rejected.
        assertTrue(decide(LatestOutcome.Ok(release(15), null)) is Decision.UpToDate)
        assertTrue(decide(LatestOutcome.NoRelease) is Decision.UpToDate)
        assertTrue(decide(LatestOutcome.NotModified) is Decision.UpToDate)
        // A not-modified reply uses the cached release. Cached 18 is newer than 16, so it
        // installs.
        assertEquals(Decision.Install(release(18)), decide(LatestOutcome.NotModified, cached = release(18)))
        assertEquals(Decision.Unavailable("HTTP 500"), decide(LatestOutcome.Error("HTTP 500")))
        assertTrue(decide(LatestOutcome.Ok(release(17, size = AppUpdateDecision.MAX_APK_BYTES + 1), null)) is Decision.Rejected)
        assertTrue(decide(LatestOutcome.Ok(release(17, hash = "A".repeat(63) + "g"), null)) is Decision.Rejected)
        // An oversized package, a hash with a non-hex character and a missing hash are each
        // rejected.
        assertTrue(decide(LatestOutcome.Ok(release(17, hash = null), null)) is Decision.Rejected)

        // A requested code equal to the installed one means up to date, even when 20 is available.
        assertTrue(decide(LatestOutcome.Ok(release(20), null), requested = 16) is Decision.UpToDate)
        assertTrue(decide(LatestOutcome.Ok(release(17), null), requested = 18) is Decision.Rejected)
        // When the requested version is not what the server offers, or no release exists, the
        // result is a rejection rather than up to date.
        assertTrue(decide(LatestOutcome.NoRelease, requested = 18) is Decision.Rejected)
        // A numeric string is accepted, negatives and null give null, and 3.9 is truncated to 3.
        assertEquals(listOf(18, null, null, 3), listOf(mapOf("version_code" to "18"), mapOf("version_code" to -2), null, mapOf("version_code" to 3.9))
            .map { AppUpdateDecision.requestedVersionCode(it) })
    }

    @Test
    fun `the first auto check comes five minutes after start, then every six hours`() {
        val min = 60_000L
        // With no previous check, the first check is due 5 minutes after start. After a check at
        // 0, the next is due at 360 minutes.
        assertEquals(listOf(false, true), listOf(4 * min, 5 * min).map { AppUpdateDecision.autoCheckDue(it, 0, null) })
        assertEquals(listOf(false, true), listOf(359 * min, 360 * min).map { AppUpdateDecision.autoCheckDue(it, 0, 0) })
        // With no stored tag, the cached release's hash is sent in quotes. A stored tag takes
        // priority, and with no cached release nothing is sent.
        assertEquals("\"$sha\"", AppUpdateDecision.ifNoneMatch(null, release(17)))
        assertEquals("e", AppUpdateDecision.ifNoneMatch("e", release(17)))
        assertEquals(null, AppUpdateDecision.ifNoneMatch("e", null))
    }

    @Test
    fun `update files are named by versionCode, verified by sha256 and cleared when stale`() {
        val dir = Files.createTempDirectory("apk").toFile()
        val apk = File(dir, ApkFiles.apkName(17)).apply { writeText("abc") }
        assertEquals("adnav-player-17.apk", apk.name)
        // The expected value is the SHA-256 of the three bytes written, in lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", ApkFiles.sha256Hex(apk))
        // The comparison with the expected hash ignores case.
        assertTrue(ApkFiles.isVerified(apk, "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD"))
        assertFalse(ApkFiles.isVerified(File(dir, "missing.apk"), sha))
        val names = listOf("adnav-player-15.apk", "adnav-player-16.apk", "adnav-player-17.apk", "adnav-player-18.apk", "x.apk.part", "notes.txt", "adnav-player-99999999999.apk")
        assertEquals(listOf("adnav-player-15.apk", "adnav-player-16.apk", "adnav-player-18.apk", "x.apk.part"),
            ApkFiles.staleFiles(names.map { File(dir, it) }, 17, 16).map { it.name })
        // A partial download has no version code.
        assertEquals(null, ApkFiles.versionCodeOf("adnav-player-7.apk.part"))
    }

    @Test
    fun `downloaded files are named by version id with an extension from the MIME type or the URL`() {
        // A known MIME type wins over the URL, regardless of case and parameters. octet-stream
        // falls back to the URL's extension, which is lower-cased with the query and fragment
        // removed. video/webm gives mp4. Dots in directory names are ignored, and .MOV and a URL
        // with no extension both give mp4.
        assertEquals(listOf("jpg", "png", "mp4", "webp", "mp4", "mp4"), listOf(
            AssetFileNames.extensionFor("Image/JPEG; charset=x", "https://h/a.png"),
            AssetFileNames.extensionFor("application/octet-stream", "https://h/a.PNG?x=1#f"),
            AssetFileNames.extensionFor("video/webm", null),
            AssetFileNames.extensionFor(null, "https://h/dir.v2/file.webp"),
            AssetFileNames.extensionFor(null, "https://h/clip.MOV"),
            AssetFileNames.extensionFor(null, "https://h/noext")))
        // Only the last extension is removed, so inner dots stay. A name that is only an extension
        // gives null, and so does a partial download.
        assertEquals(listOf("a.b", null, null), listOf("a.b.jpg", ".mp4", "v1.mp4.part").map { AssetFileNames.versionIdOf(it) })
        // Image detection ignores case in the extension.
        assertEquals(listOf(true, false), listOf("/m/x.WEBP", "/m/x.mp4").map { AssetFileNames.isImage(it) })
    }
}
