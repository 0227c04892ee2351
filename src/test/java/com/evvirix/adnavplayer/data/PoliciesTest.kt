/*
 * Unit tests of pure policies: screen status priority and wording, watchdog restart delays and
 * crash history trimming, proof batch upload splitting and proof keys, and offline playability
 * with AppliedPackage JSON round trip. Each test calls the policy objects directly with fixed
 * numbers.
 */
package com.evvirix.adnavplayer.data

import com.evvirix.adnavplayer.data.appliedpackage.AppliedAsset
import com.evvirix.adnavplayer.data.appliedpackage.AppliedItem
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackage
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackageJson
import com.evvirix.adnavplayer.data.appliedpackage.OfflineCachePolicy
import com.evvirix.adnavplayer.playback.ProofKey
import com.evvirix.adnavplayer.playback.ScreenStatusPolicy
import com.evvirix.adnavplayer.playback.ScreenStatusPolicy.Level
import com.evvirix.adnavplayer.watchdog.WatchdogPolicy
import com.google.gson.JsonParser
import java.io.File
import java.net.ConnectException
import java.net.UnknownHostException
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PoliciesTest {
    /**
     * Defaults describe a healthy screen at now = 200000: last success at 1000, no failure,
     * network up, 1 TiB free (1 shl 40), nothing downloading.
     */
    private fun status(ok: Long = 1_000, fail: Long = 0, net: Boolean = true, done: Int = 0, total: Int = 0,
                       noSchedule: Boolean = false, free: Long? = 1L shl 40, playing: Boolean = false, now: Long = 200_000) =
        ScreenStatusPolicy.compute(now, net, ok, fail, "сервер не отвечает", done, total, noSchedule, free, playing)

    @Test
    fun `the screen status names the most serious problem first, a server failure only after its grace`() {
        // A network loss outranks a server failure and says playback continues from local storage.
        assertEquals(ScreenStatusPolicy.Status(Level.ERROR, "Нет сети (Wi-Fi / SIM) · показ из памяти"), status(net = false, fail = 150_000, total = 3, playing = true))
        // Success 50 s ago and failure 40 s ago still counts as OK; 733 moves success back to 90 s
        // ago, which reports the server error.
        assertEquals(Level.OK, status(ok = 150_000, fail = 160_000).level)
        assertEquals("Нет связи с сервером: сервер не отвечает", status(ok = 110_000, fail = 160_000, total = 3).text)
        // A screen that never succeeded (ok = 0) reports a failure at once.
        assertEquals("Нет связи с сервером: сервер не отвечает", status(ok = 0, fail = 10).text)
        // Download progress outranks a low-space warning, even with 1 byte free.
        assertEquals("Загрузка роликов 1/3", status(done = 1, total = 3, free = 1).text)
        // 52428800 bytes is shown as 50 MB.
        assertEquals("Мало места: 50 МБ", status(free = 52_428_800, noSchedule = true).text)
        assertEquals(Level.WARN, status(noSchedule = true).level)
        // Unknown free space gives OK with no text.
        assertEquals(ScreenStatusPolicy.Status(Level.OK, null), status(free = null))
        assertEquals(listOf("DNS (нет интернета?)", "сервер не отвечает", "IllegalStateException"),
            listOf(UnknownHostException(), ConnectException(), IllegalStateException()).map { ScreenStatusPolicy.reasonOf(it) })
    }

    @Test
    fun `the watchdog waits longer in a crash loop and brings back a player hidden past its grace`() {
        val now = 10_000_000L
        val three = listOf(now - 700_000, now - 500_000, now - 1_000, now)
        // Crashes 700 s, 500 s, 1 s and 0 s ago give the normal delay; adding one exactly 600 s
        // ago gives the crash-loop delay.
        assertEquals(WatchdogPolicy.RESTART_DELAY_MS, WatchdogPolicy.restartDelayMs(three, now))
        assertEquals(WatchdogPolicy.CRASH_LOOP_DELAY_MS, WatchdogPolicy.restartDelayMs(three + (now - 600_000), now))
        // A future time (now + 5) and the 700 s-old crash are dropped; the rest keep their order.
        assertEquals(listOf(now - 500_000, now - 1_000, now), WatchdogPolicy.keepCrashTimes(three + (now + 5), now))
        // At most 20 of 30 recent crash times are kept.
        assertEquals(20, WatchdogPolicy.keepCrashTimes((1..30).map { now - it }, now).size)
        // Hidden exactly 60 s returns true and 59.999 s returns false. A resumed player, a busy
        // update, or hiddenAt 0 also return false.
        assertEquals(listOf(true, false, false, false, false), listOf(
            WatchdogPolicy.shouldBringToFront(false, now - 60_000, now, false),
            WatchdogPolicy.shouldBringToFront(false, now - 59_999, now, false),
            WatchdogPolicy.shouldBringToFront(true, now - 90_000, now, false),
            WatchdogPolicy.shouldBringToFront(false, now - 90_000, now, true),
            WatchdogPolicy.shouldBringToFront(false, 0, now, false)))
    }

    @Test
    fun `a proof batch is halved around rejected events, a stop code leaves the rest unreported, keys are per slot or per run`() {
        val sent = mutableListOf<List<Int>>()
        val out = runBlocking {
            // The fake sender answers 422 for any batch containing 4, 503 for one containing 5,
            // and 200 otherwise.
            ProofBatchUpload.upload((1..5).toList()) { batch -> sent += batch; if (4 in batch) 422 else if (5 in batch) 503 else 200 }
        }
        // Trace: [1..5] is rejected and split 2+3; [1,2] is accepted; [3,4,5] is split 1+2; [3] is
        // accepted; [4,5] is split; [4] alone is rejected; [5] gets 503, which stops the upload.
        assertEquals(listOf(listOf(1, 2, 3, 4, 5), listOf(1, 2), listOf(3, 4, 5), listOf(3), listOf(4, 5), listOf(4), listOf(5)), sent)
        assertEquals(ProofBatchUpload.Outcome(listOf(1, 2, 3), listOf(4), 503), out)
        // Empty input gives an empty outcome with no stop code, whatever the sender would return.
        assertEquals(ProofBatchUpload.Outcome(emptyList<Int>(), emptyList(), null), runBlocking { ProofBatchUpload.upload(emptyList<Int>()) { 500 } })

        assertEquals("a:slot:5000", ProofKey.of("a", 5000, 1234))
        assertEquals("a:1234", ProofKey.of("a", null, 1234))
        assertEquals("s:a:1234", ProofKey.of("a", null, 1234, "s"))
        assertEquals("a:1234", ProofKey.of("a", null, 1234, ""))
    }

    @Test
    fun `a package plays offline only with every referenced file on disk, and survives its JSON round trip`() {
        val dir = Files.createTempDirectory("media").toFile()
        val v1 = File(dir, "v1.mp4").apply { writeText("x") }
        // A zero-length file that no item references does not block playability.
        val empty = File(dir, "v2.mp4").apply { createNewFile() }
        fun asset(f: File) = AppliedAsset(f.nameWithoutExtension, f.path, f.length(), 0, null, null)
        fun item(v: String) = AppliedItem("pi", null, v, 0, layout = JsonParser.parseString("""{"version":1}"""))
        val pkg = AppliedPackage("p", 1, "h", 0, "s", listOf(asset(v1), asset(empty)), listOf(item("v1")))
        assertTrue(OfflineCachePolicy.isPlayableOffline(pkg))
        // Missing items, an item whose version has no asset, or no assets at all each make the
        // package unplayable.
        assertFalse(OfflineCachePolicy.isPlayableOffline(pkg.copy(items = null)))
        assertFalse(OfflineCachePolicy.isPlayableOffline(pkg.copy(items = listOf(item("v3")))))
        assertFalse(OfflineCachePolicy.isPlayableOffline(pkg.copy(assets = emptyList())))
        v1.delete()
        // Deleting the one referenced file makes the package unplayable.
        assertFalse(OfflineCachePolicy.isPlayableOffline(pkg))

        assertEquals(pkg, AppliedPackageJson.decode(AppliedPackageJson.encode(pkg)))
        // Malformed or blank JSON decodes to null instead of throwing.
        assertNull(AppliedPackageJson.decode("{broken"))
        assertNull(AppliedPackageJson.decode(" "))
    }
}
