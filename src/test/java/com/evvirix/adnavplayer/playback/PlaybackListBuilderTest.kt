/*
 * Checks how a package manifest or an applied snapshot becomes the ordered list of playback items.
 * It also checks how creative variants are chosen by weather, hour and weekday. The fixture
 * package lists its items out of position order. The filler item carries a ticker and variants,
 * and the ad item carries a layout with an image widget. Every version id has a downloaded file
 * unless a test removes it.
 */
package com.evvirix.adnavplayer.playback

import com.evvirix.adnavplayer.data.CurrentPackageResponse
import com.evvirix.adnavplayer.data.appliedpackage.AppliedAsset
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackage
import com.evvirix.adnavplayer.data.appliedpackage.AppliedWidget
import com.evvirix.adnavplayer.data.download.DownloadedAsset
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackListBuilderTest {
    /**
     * The layout's image widget refers to content version "img". That version must be downloaded
     * alongside the videos.
     */
    private val layout = """{"version":1,"video":{"x":0,"y":0,"w":1,"h":1},"widgets":[
        {"id":"i1","kind":"image","rect":{"x":0,"y":0,"w":0.2,"h":0.2},"config":{"content_version_id":"img"}}]}"""
    /**
     * Items appear as position 2 and then position 1. The filler's type is padded and mixed-case,
     * and its second variant has a blank id.
     */
    private val pkg = Gson().fromJson("""{"publication_id":"p","version_no":3,"package_hash":"h","media":{"assets_access_url":"u"},"items":[
        {"playlist_item_id":"i2","content_version_id":"v2","booking_id":"b2","duration_ms":5000,"start_offset_ms":60000,"position":2,
         "item_type":"ad","must_play":true,"layout":$layout},
        {"playlist_item_id":"i1","content_version_id":"v1","booking_id":null,"duration_ms":null,"start_offset_ms":null,"position":1,
         "item_type":" Filler ","widget":{"kind":"ticker","config":{"position":"top","text":"  hi  "}},
         "variants":[{"content_version_id":"v1r","condition":{"weather":["Rain"]}},{"content_version_id":"  "}]}]}""",
        CurrentPackageResponse::class.java)
    private val files = listOf("v1", "v2", "img", "v1r").associateWith { DownloadedAsset(it, "/m/$it.mp4", 10, true) }

    @Test
    fun `the manifest gives items in slot order with their kind, offset, layout images and variants`() {
        // Required ids are item versions in manifest order, then layout images, then variants. The
        // blank variant id is left out.
        assertEquals(listOf("v2", "v1", "img", "v1r"), PlaybackListBuilder.requiredVersionIds(pkg))
        assertEquals(listOf("v1r"), PlaybackListBuilder.variantVersionIds(pkg))
        assertEquals(listOf("img"), PlaybackListBuilder.imageVersionIds(pkg))
        // Only versions absent from the given set are reported missing.
        assertEquals(listOf("img"), PlaybackListBuilder.missingVersionIds(pkg, setOf("v1", "v2", "v1r")))

        val items = PlaybackListBuilder.fromManifest(pkg, files)
        // Items come back sorted by position.
        assertEquals(listOf("v1", "v2"), items.map { it.contentVersionId })
        val (filler, ad) = items
        // The padded " Filler " type is trimmed and matched regardless of case.
        assertEquals(PlaybackItemKind.FILLER, filler.kind)
        assertEquals(WidgetOverlayState.Ticker(WidgetPosition.TOP, "hi"), filler.widget)
        assertEquals(listOf("v1r"), filler.variants.map { it.contentVersionId })
        assertEquals(60_000L, ad.startOffsetMs)
        assertTrue(ad.mustPlay)
        // The layout's image widget is given the downloaded file path.
        assertEquals("/m/img.mp4", (ad.layout!!.widgets.single() as LayoutWidget.Image).localPath)
        // The ad item carries no strip widget.
        assertEquals(WidgetOverlayState.None, ad.effectiveStripWidget())
        // An item whose file is missing is left out. The rest still play.
        assertEquals(listOf("v2"), PlaybackListBuilder.fromManifest(pkg, files - "v1").map { it.contentVersionId })
    }

    @Test
    fun `an applied snapshot plays as the manifest did, and a snapshot without items plays its assets in order`() {
        val assets = files.values.mapIndexed { i, f -> AppliedAsset(f.contentVersionId, f.localPath, 10, i, null, null) }
        // A snapshot built from toAppliedItems must rebuild exactly the items the manifest gives.
        val applied = AppliedPackage("p", 3, "h", 0, "s", assets, PlaybackListBuilder.toAppliedItems(pkg))
        assertEquals(PlaybackListBuilder.fromManifest(pkg, files), PlaybackListBuilder.fromApplied(applied))

        // A snapshot with assets but no items. Asset b has order 2, a clock widget and a 4000 ms
        // duration. Asset a has order 1.
        val legacy = AppliedPackage("p", 1, "h", 0, "s", listOf(
            AppliedAsset("b", "/m/b.png", 1, 2, "pb", null, 4000, AppliedWidget("clock", "top", null)),
            AppliedAsset("a", "/m/a.mp4", 1, 1, "pa", "bk")))
        val items = PlaybackListBuilder.fromApplied(legacy)
        // Without items, assets play by their order value, not by list position.
        assertEquals(listOf("a", "b"), items.map { it.contentVersionId })
        assertEquals(WidgetOverlayState.Clock(WidgetPosition.TOP), items[1].widget)
        assertEquals(4000, items[1].durationMs)
    }

    /**
     * Every parsed variant is given the same file path, or none when `path` is null.
     */
    private fun variants(json: String, path: String? = "/m/x.mp4") = CreativeVariants.parse(JsonParser.parseString(json)).map { it.copy(localPath = path) }

    /** UTC time on a day of December 2026 (the 9th is a Wednesday, the 12th a Saturday). */
    private fun at(hour: Int, minute: Int, day: Int = 9): Long =
        Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { clear(); set(2026, Calendar.DECEMBER, day, hour, minute) }.timeInMillis

    @Test
    fun `variants match on weather tags, hours across midnight and weekdays, and only with a file`() {
        val rain = variants("""[{"content_version_id":"rain","condition":{"weather":["RAIN"," snow "]}},{"content_version_id":"base"}]""")
        // Weather tags match regardless of case and spaces, so "snow" matches " snow ". With no
        // tags, the rain variant is skipped and the unconditioned base is chosen.
        assertEquals("rain", CreativeVariants.choose(rain, setOf("snow"), at(12, 0), "UTC")!!.contentVersionId)
        assertEquals("base", CreativeVariants.choose(rain, null, at(12, 0), "UTC")!!.contentVersionId)

        val night = variants("""[{"content_version_id":"n","condition":{"hours":{"from":"22:00","to":"06:00"}}}]""")
        // The hour range runs across midnight. Its start is inclusive (22:00) and its end
        // exclusive (06:00).
        assertEquals(listOf(true, true, false, true), listOf(at(23, 0), at(5, 59), at(6, 0), at(22, 0))
            .map { CreativeVariants.choose(night, null, it, "UTC") != null })
        // 19:30 UTC is already past midnight in Almaty, inside the range, while 12:00 UTC falls
        // outside it.
        assertEquals(listOf(true, false), listOf(at(19, 30), at(12, 0)).map { CreativeVariants.choose(night, null, it, "Asia/Almaty") != null })

        val weekend = variants("""[{"content_version_id":"we","condition":{"days":[6,7,9]}}]""")
        // Friday fails and Saturday and Sunday match, so 6 and 7 stand for those days. The
        // unusable 9 does not stop the variant from parsing.
        assertEquals(listOf(false, true, true), listOf(11, 12, 13).map { CreativeVariants.choose(weekend, null, at(12, 0, it), "UTC") != null })

        // A variant with no local file is never chosen.
        assertNull(CreativeVariants.choose(variants("""[{"content_version_id":"x"}]""", path = null), null, at(12, 0), "UTC"))
        val item = PlaybackItem("base", "/m/base.mp4", 1, "pi", null, 0, variants = rain)
        // Resolving swaps in both the variant's version id and its path. The rest of the item
        // stays the same.
        assertEquals(item.copy(contentVersionId = "rain", localPath = "/m/x.mp4"), item.resolveVariant(setOf("rain"), at(12, 0), "UTC"))
        // Seven variants are cut to MAX_VARIANTS.
        assertEquals(CreativeVariants.MAX_VARIANTS, CreativeVariants.parse(JsonParser.parseString((1..7).joinToString(",", "[", "]") { """{"content_version_id":"v$it"}""" })).size)
    }
}
