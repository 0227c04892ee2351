/*
 * Checks the content-layout parser, the feed parser and the feed staleness rules by feeding them
 * JSON built as strings. The private builders `layout` and `w` put together a version-1 layout
 * around widget fragments, so each assertion changes only the part it tests. Feeds are parsed
 * against a fixed `now`. That parse time then serves as the age reference for sections that carry
 * no timestamp of their own.
 */
package com.evvirix.adnavplayer.playback

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ContentAndFeedParserTest {
    /**
     * `extra` is pasted directly before the `"widgets"` key, so any fragment passed in must end
     * with its own comma.
     */
    private fun layout(widgets: String, video: String = """{"x":0,"y":0,"w":1,"h":1}""", extra: String = "") =
        ContentLayoutParser.parseJson("""{"version":1,"video":$video,$extra"widgets":[$widgets]}""")

    /**
     * `z` is inserted as raw JSON text rather than a number, which lets tests pass negative and
     * fractional values.
     */
    private fun w(id: String, kind: String, config: String = "{}", rect: String = """{"x":0,"y":0,"w":0.5,"h":0.5}""", z: String = "1") =
        """{"id":"$id","kind":"$kind","rect":$rect,"z":$z,"config":$config}"""

    @Test
    fun `a layout needs version 1 and a video rect inside the screen, else it is refused whole`() {
        // An empty widget list still gives a valid layout.
        assertNotNull(layout(""))
        // Neither raw document has a widgets key. They are refused for a string version and for
        // version 2 respectively.
        assertNull(ContentLayoutParser.parseJson("""{"version":"1","video":{"x":0,"y":0,"w":1,"h":1}}"""))
        assertNull(ContentLayoutParser.parseJson("""{"version":2,"video":{"x":0,"y":0,"w":1,"h":1}}"""))
        // The rect runs from 0.5 to 1.1 of the width, past the right edge of the screen, so the
        // whole layout is refused.
        assertNull(layout("", video = """{"x":0.5,"y":0,"w":0.6,"h":1}"""))
        assertNull(layout("", video = """{"x":0,"y":0,"w":0.04,"h":1}"""))
        // An overshoot of 0.0004 past the edge is still accepted, so the edge check allows a small
        // tolerance.
        assertNotNull(layout("", video = """{"x":0.5,"y":0,"w":0.5004,"h":1}"""))
        assertNull(ContentLayoutParser.parseJson("not json"))
        // An eight-digit colour is read as RRGGBBAA. The trailing alpha 0x80 moves to the top byte
        // of the ARGB int. Orientation is trimmed and lower-cased.
        val l = layout("", extra = """"background":"#10203080","orientation":" Portrait ",""")!!
        assertEquals(0x80102030.toInt(), l.backgroundArgb)
        assertEquals("portrait", l.orientation)
        // A colour that cannot be parsed falls back to the default instead of refusing the layout.
        assertEquals(ContentLayoutParser.DEFAULT_BACKGROUND, layout("", extra = """"background":"red",""")!!.backgroundArgb)
    }

    @Test
    fun `widgets are capped per kind and in all, ids are unique, urls https only, colours and texts cleaned`() {
        val images = (1..5).joinToString(",") { w("img$it", "image", """{"content_version_id":"v$it"}""") }
        val parsed = layout("$images,${w("img1", "clock")},${w("web1", "web", """{"url":"https://a.example/x"}""")},${w("web2", "web", """{"url":"https://b.example"}""")}")!!
        // The fifth image is dropped by the per-kind cap, the clock reusing id img1 is dropped as
        // a duplicate, and web2 is dropped because only one web widget survives. Order of input is
        // kept otherwise.
        assertEquals(listOf("img1", "img2", "img3", "img4", "web1"), parsed.widgets.map { it.id })

        // Ten clocks with z running from 10 down to 1, so the output order can only come from
        // sorting.
        val many = (1..10).joinToString(",") { w("c$it", "clock", z = "${11 - it}") }
        val ten = layout(many)!!.widgets
        assertEquals(ContentLayoutParser.MAX_WIDGETS, ten.size)
        // Surviving widgets come out sorted by ascending z.
        assertEquals(ten.sortedBy { it.z }, ten)
        // z is clamped into 1..10. A value of -3 becomes 1, and 15.7 becomes 10.
        assertEquals(listOf(1, 10), listOf(layout(w("a", "clock", z = "-3"))!!.widgets[0].z, layout(w("a", "clock", z = "15.7"))!!.widgets[0].z))

        // A plain-http URL removes the widget. The layout itself is still accepted.
        assertTrue(layout(w("q", "qr", """{"url":"http://a.example/x"}"""))!!.widgets.isEmpty())
        assertTrue(layout(w("s", "stream", """{"url":"https://a.example/live"}"""))!!.widgets.single() is LayoutWidget.Stream)
        // A 33-character id is refused, so ids are limited to 32 characters.
        assertTrue(layout(w("x".repeat(33), "clock"))!!.widgets.isEmpty())
        // After control characters and spaces are stripped, this ticker has no text left, so it is
        // dropped.
        assertTrue(layout(w("t", "ticker", """{"text":"  \u0007 "}"""))!!.widgets.isEmpty())

        val t = layout(w("t", "ticker", """{"text":"a\nb","text_color":"#FF0000","bg_color":"#00FF0080","speed":"FAST"}"""))!!.widgets.single() as LayoutWidget.Ticker
        // The newline becomes a space. "#FF0000" has no alpha and becomes opaque 0xFFFF0000.
        // "#00FF0080" becomes 0x8000FF00. The speed name is matched to the enum.
        assertEquals(listOf("a b", 0xFFFF0000.toInt(), 0x8000FF00.toInt(), TickerSpeed.FAST), listOf(t.text, t.textArgb, t.bgArgb, t.speed))
        val c = layout(w("c", "currency", """{"codes":["eur","XXX","EUR","usd","rub","cny","kzt"]}"""))!!.widgets.single() as LayoutWidget.Currency
        // Codes are upper-cased, the unknown XXX and the repeated EUR are dropped, and kzt, the
        // fifth distinct code, is not kept.
        assertEquals(listOf("EUR", "USD", "RUB", "CNY"), c.codes)
        val b = layout(w("b", "board", """{"columns":["A","B"],"rows":[["1"],["1","2","3"],"bad"]}"""))!!.widgets.single() as LayoutWidget.Board
        // Each row is padded with "" or cut to the two columns. The non-array row "bad" is
        // skipped.
        assertEquals(listOf(listOf("1", ""), listOf("1", "2")), b.rows)
        val r = layout(w("r", "road_sign", """{"rows":[{"text":"A","distance_m":100000},{"text":"B","distance_m":50}]}"""))!!.widgets.single() as LayoutWidget.RoadSign
        // A distance of 100000 m is out of range and becomes null. The row itself is kept.
        assertEquals(listOf(null, 50), r.rows.map { it.distanceM })
    }

    /**
     * A fixed instant in epoch milliseconds, so staleness arithmetic does not depend on the real
     * clock.
     */
    private val now = 1_800_000_000_000L

    @Test
    fun `feeds parse wrapped or bare, a broken section leaves the others, rates take decimal commas`() {
        // This document mixes good and bad data on purpose. The usd rate uses a decimal comma,
        // nominal 0 is raised to 1, and EUR has no rate and is dropped. The weather hours value is
        // malformed, tags are trimmed and lower-cased, the non-string tag is skipped, and news
        // sections b and c are unusable.
        val bare = """{"generated_at":"2027-01-15T08:00:00Z","currency":{"rates":[{"code":"usd","rate":"10,5","nominal":0},{"code":"EUR"}]},
            "weather":{"hours":"oops","now":{"temp_c":"-3,5","condition":"FOG"},"tags":[" Fog ",1]},"news":{"a":[{"title":"x"}],"b":"no","c":[{}]}}"""
        val feed = FeedParser.parse(bare, now)!!
        // A feed wrapped in a "data" object parses the same as the bare one.
        assertEquals(FeedParser.parse("""{"data":$bare}""", now), feed)
        assertEquals(listOf(CurrencyRate("USD", 10.5, 1, null)), feed.currency!!.rates)
        assertEquals(-3.5, feed.weather!!.now!!.tempC, 0.0)
        assertEquals(WeatherCondition.FOG, feed.weather!!.now!!.condition)
        assertEquals(setOf("fog"), feed.weather!!.tags)
        assertEquals(setOf("a"), feed.news.keys)

        // The weather section survives an incomplete day entry. A rates object in place of an
        // array drops only the currency section.
        val broken = FeedParser.parse("""{"weather":{"now":{"temp_c":1},"days":[{"date":"2027-01-15"}]},"currency":{"rates":{}}}""", now)!!
        assertNotNull(broken.weather)
        assertNull(broken.currency)
        // A top-level array is not a feed.
        assertNull(FeedParser.parse("[1]", now))
        // The label keeps the clock time exactly as written and ignores the +05:00 offset.
        assertEquals("09:30", FeedParser.hourLabel("2027-01-15T09:30:00+05:00"))
    }

    @Test
    fun `a stale section reads as absent, weather after 3 h of its own time, currency 48 h, news 24 h`() {
        val h = 3_600_000L
        // The feed is parsed 30 h before `now`, and the weather section claims its own update 3 h
        // before `now`. Currency and news have no timestamp, so their age is measured from the
        // parse time.
        val feed = FeedParser.parse("""{"weather":{"updated_at":"${iso(now - 3 * h)}","now":{"temp_c":1},"tags":["sun"]},
            "currency":{"rates":[{"code":"USD","rate":1}]},"news":{"a":[{"title":"x"}]}}""", now - 30 * h)!!
        assertNotNull(FeedStaleness.freshWeather(feed, now))
        // Weather expires 3 h after its own update time. It is fresh exactly at `now` and stale 1
        // ms later.
        assertNull(FeedStaleness.freshWeather(feed, now + 1))
        assertEquals(setOf("sun"), FeedStaleness.weatherTags(feed, now))
        assertNotNull(FeedStaleness.freshCurrency(feed, now))
        // Currency is 30 h old at `now`. It turns stale just after `now` plus 18 h, which is 48 h
        // from the parse.
        assertNull(FeedStaleness.freshCurrency(feed, now + 18 * h + 1))
        // News is already 30 h old at `now`, past its 24 h limit. Six hours earlier it is exactly
        // 24 h old and still fresh.
        assertNull(FeedStaleness.freshNews(feed, "a", now))
        assertNotNull(FeedStaleness.freshNews(feed, "a", now - 6 * h))
        assertNull(FeedStaleness.freshNews(feed, "b", now - 6 * h))
    }

    /**
     * Formats epoch milliseconds as a UTC timestamp ending in Z, the form the feed's updated_at
     * field is given in.
     */
    private fun iso(ms: Long) = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(ms)
}
