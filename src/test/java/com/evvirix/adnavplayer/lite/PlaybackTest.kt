package com.evvirix.adnavplayer.lite

import android.view.TextureView
import android.widget.FrameLayout
import com.evvirix.adnavplayer.data.appliedpackage.AppliedWidget
import com.evvirix.adnavplayer.playback.FractionRect
import com.evvirix.adnavplayer.playback.LayoutGeometry
import com.evvirix.adnavplayer.playback.PackageWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Fixes the screen at 960×540 dp at mdpi, so view sizes and the layout pixel math are the same on
 * every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class PlaybackTest {

    @Test
    fun `a legacy package loops through its items in order, each with a completed proof`() {
        // v1 runs 3 s and v3 runs 5 s. v2 is an image, so it gets no entry here.
        val f = PlayerFixture(videoMs = mapOf("v1.mp4" to 3_000, "v3.mp4" to 5_000))
        listOf("v1.mp4", "v2.png", "v3.mp4").forEach { f.media(it) }
        f.store.saveApplied(f.applied(listOf(f.item(0, "v1"), f.item(1, "v2", durationMs = 0), f.item(2, "v3"))))
        f.start()
        // idle(0) runs the main-looper tasks already due, which starts the first item.
        f.idle(0)
        assertTrue(f.runtime.playing)
        f.idle(3_050); f.idle(20_000); f.idle(5_000)     // an image without a duration shows the nominal 20 s

        val proofs = f.proofs()
        assertEquals(listOf("v1", "v2", "v3"), proofs.map { it.contentVersionId })
        assertTrue(proofs.all { it.outcome == "completed" && it.screenId == "scr-1" && it.publicationId == "pub-1" })
        // Keys in a legacy loop are the playlist item id, a colon and digits, unlike the slot keys
        // of timed ads.
        proofs.forEach { assertTrue(it.idempotencyKey, it.idempotencyKey.matches(Regex("${it.playlistItemId}:\\d+"))) }
        // The fixture derives each booking id as "bk-" plus the version.
        assertEquals("bk-v2", proofs[1].bookingId)
        // Playback is still on after one pass, so the list loops rather than stopping.
        assertTrue(f.runtime.playing)
    }

    @Test
    fun `a timed ad plays in its slot, started late into itself, with fillers around it`() {
        // The listener records every ShadowMediaPlayer created, so the count below is the number
        // of videos started.
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val f = PlayerFixture(videoMs = mapOf("ad.mp4" to 20_000, "f1.mp4" to 10_000))
        listOf("ad.mp4", "f1.mp4", "f2.png").forEach { f.media(it) }
        // hour is the start of the package window that contains the current time.
        val hour = PackageWindow.windowStartMs(System.currentTimeMillis())
        // The server clock is 600 s into the window, and the ad's slot runs from 630 s to 650 s.
        // That leaves f1 (10 s) and then f2 to fill the 30 s gap.
        f.serverTime(hour + 600_000)
        f.store.saveApplied(f.applied(listOf(f.item(0, "ad", offsetMs = 630_000, durationMs = 20_000),
            f.item(1, "f1", "filler"), f.item(2, "f2", "filler", durationMs = 60_000))))
        f.start()
        f.idle(10_050)                       // f1 ran its length, f2 fills the rest of the gap
        f.serverTime(hour + 640_000)        // the ad's slot has been live for ten seconds
        f.idle(30_000)                       // the next decision was due at the slot, 30 s after f1 ended
        // There are two players, one for f1 and one for the ad. f2 is an image and needs none.
        assertEquals(2, players.size)
        // The ad starts about 10 s into itself, since the slot had been live for 10 s when it
        // started.
        assertTrue(players.last().currentPositionRaw in 9_000..11_500)
        // This covers the remaining ~10 s of the 20 s ad, so it completes.
        f.idle(11_500)

        val proofs = f.proofs()
        assertEquals(listOf("f1" to "completed", "f2" to "interrupted", "ad" to "completed"),
            proofs.map { it.contentVersionId to it.outcome })
        // Timed ads key their proof by item id, ":slot:" and the slot's start in ms, here hour +
        // 630 000.
        assertEquals("pi-ad:slot:${hour + 630_000}", proofs[2].idempotencyKey)
    }

    @Test
    fun `an image ad started late ends with its slot`() {
        val f = PlayerFixture()
        listOf("ad.png", "f1.mp4").forEach { f.media(it) }
        val hour = PackageWindow.windowStartMs(System.currentTimeMillis())
        // At 640 s the 630–650 s slot has 10 s left, so after 10 050 ms the image has ended with
        // its slot and earned a completed proof.
        f.serverTime(hour + 640_000)
        f.store.saveApplied(f.applied(listOf(f.item(0, "ad", offsetMs = 630_000, durationMs = 20_000), f.item(1, "f1", "filler"))))
        f.start()
        f.idle(10_050)
        assertEquals(listOf("ad" to "completed"), f.proofs().map { it.contentVersionId to it.outcome })
    }

    @Test
    fun `no ad plays once the package's ads have expired`() {
        val f = PlayerFixture(videoMs = mapOf("ad.mp4" to 20_000, "f1.mp4" to 10_000))
        listOf("ad.mp4", "f1.mp4").forEach { f.media(it) }
        val hour = PackageWindow.windowStartMs(System.currentTimeMillis())
        // The server clock is inside the ad's 630–650 s slot.
        f.serverTime(hour + 635_000)
        f.store.saveApplied(f.applied(listOf(f.item(0, "ad", offsetMs = 630_000, durationMs = 20_000), f.item(1, "f1", "filler")),
            effectiveToMs = hour - 3_600_000))
        f.start()
        f.idle(10_050)
        assertEquals(listOf("f1"), f.proofs().map { it.contentVersionId })
    }

    @Test
    fun `a media error ends its item with an error proof, a new package interrupts the next`() {
        // v1 raises a player error 1 s into its 5 s.
        val f = PlayerFixture(videoMs = mapOf("v1.mp4" to 5_000, "v2.mp4" to 5_000), errorAtMs = mapOf("v1.mp4" to 1_000))
        listOf("v1.mp4", "v2.mp4").forEach { f.media(it) }
        f.store.saveApplied(f.applied(listOf(f.item(0, "v1"), f.item(1, "v2"))))
        val activity = f.start()
        // After 1 050 ms, v1 has failed and v2 is playing.
        f.idle(1_050)
        // Hands the activity a new Ready package, as Runtime would, while v2 plays.
        activity.onState(Runtime.State.Ready(f.applied(listOf(f.item(0, "v2")), publication = "pub-2")))
        f.idle(100)

        assertEquals(listOf("v1" to "error", "v2" to "interrupted"), f.proofs().map { it.contentVersionId to it.outcome })
        // The interrupted proof keeps the publication v2 was played under, not the new one.
        assertEquals("pub-1", f.proofs()[1].publicationId)
    }

    @Test
    fun `a variant whose weather is in the feed replaces the base content`() {
        val f = PlayerFixture()
        listOf("v1.png", "v1rain.png").forEach { f.media(it) }
        // The feed's weather tags include "rain", which the variant below requires.
        f.store.feedsJson = """{"generated_at":"${ServerClock.iso(System.currentTimeMillis())}",
            "weather":{"now":{"temp_c":4,"condition":"rain"},"tags":["rain","cold"]}}"""
        f.store.saveApplied(f.applied(listOf(f.item(0, "v1", durationMs = 3_000,
            variants = """[{"content_version_id":"v1rain","condition":{"weather":["rain"]}}]"""))))
        f.start()
        f.idle(3_050)
        // Only one proof is written, under the variant's version id instead of the base v1.
        assertEquals("v1rain", f.proofs().single().contentVersionId)
    }

    @Test
    fun `a layout item places its video and widgets, a strip widget shows its band`() {
        val f = PlayerFixture(videoMs = mapOf("v1.mp4" to 3_000))
        listOf("v1.mp4", "v2.png").forEach { f.media(it) }
        // The video takes the right three quarters and top 80 %. Two widgets are placed by
        // fractional rects: a clock at z 2 and a ticker along the bottom fifth.
        val layout = """{"version":1,"video":{"x":0.25,"y":0,"w":0.75,"h":0.8},"background":"#203040","widgets":[
            {"id":"c1","kind":"clock","rect":{"x":0,"y":0,"w":0.25,"h":0.3},"z":2},
            {"id":"t1","kind":"ticker","rect":{"x":0,"y":0.8,"w":1,"h":0.2},"config":{"text":"Скидки до 50%"}}]}"""
        f.store.saveApplied(f.applied(listOf(f.item(0, "v1", layout = layout),
            f.item(1, "v2", durationMs = 5_000, widget = AppliedWidget("ticker", "bottom", "Акция недели")))))
        val activity = f.start()
        f.idle(0)

        val video = find<TextureView>(activity.window.decorView).single()
        val canvas = video.parent as FrameLayout
        // The expected pixel rect comes from the same LayoutGeometry conversion, applied to the
        // canvas's measured size.
        val rect = LayoutGeometry.toPixels(FractionRect(0.25f, 0f, 0.75f, 0.8f), canvas.width, canvas.height)
        val params = video.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(rect.left, rect.top, rect.width, rect.height), listOf(params.leftMargin, params.topMargin, params.width, params.height))
        // The WidgetLayer holds one child per layout widget.
        assertEquals(2, find<WidgetLayer>(canvas).single().childCount)
        assertTrue(find<TickerView>(canvas).isNotEmpty())

        // 3 050 ms ends the 3 s video, so v2 and its ticker band are now on screen.
        f.idle(3_050)
        assertTrue(find<TextureView>(canvas).isEmpty())
        // The band is a tenth of the canvas height and sits on its bottom edge: for a 540 px
        // canvas that is 54 px high with a 486 px top margin.
        val band = find<TickerView>(canvas).single().layoutParams as FrameLayout.LayoutParams
        assertEquals(canvas.height / 10, band.height)
        assertEquals(canvas.height - band.height, band.topMargin)
        // The layout widgets are gone once an item without a layout plays.
        assertFalse(find<WidgetLayer>(canvas).single().childCount > 0)
    }
}
