/*
 * Lays widgets out through WidgetLayer from a parsed content layout and a parsed feed, then draws
 * each widget into a Recorder to check its texts, colours and pixels. Covered widgets are clocks,
 * ticker and news, currency, weather, countdown, road sign and board, image, and QR. Every call to
 * draw builds a new layer and keeps it in layer, so a test can draw a child again later, as the
 * board test does after its page turn. After every test, no widget may have logged that it
 * disabled itself.
 */
package com.evvirix.adnavplayer.lite

import android.view.View
import com.evvirix.adnavplayer.playback.ContentLayoutParser
import com.evvirix.adnavplayer.playback.FeedParser
import com.evvirix.adnavplayer.playback.withImagePaths
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Both the clock checks and the layer's timezone use this zone.
     */
    private val zone = "Asia/Almaty"

    private lateinit var layer: WidgetLayer

    private fun iso(ms: Long) = ServerClock.iso(ms)

    /**
     * Stamped with the current time so the feed counts as fresh. The EUR rate is a comma-decimal
     * string, while the other values are numbers.
     */
    private val feed = """{"data":{"generated_at":"${iso(System.currentTimeMillis())}",
        "weather":{"city":"Алматы","updated_at":"${iso(System.currentTimeMillis())}",
          "now":{"temp_c":-3.4,"feels_c":-8,"wind_ms":4.6,"condition":"snow"},
          "hours":[{"at":"2026-12-12T10:00:00+05:00","temp_c":-2,"condition":"cloudy"},{"at":"2026-12-12T11:00:00+05:00","temp_c":-1,"condition":"clear"}],
          "days":[{"date":"2026-12-12","min_c":-9,"max_c":-2,"condition":"snow"},{"date":"2026-12-14","min_c":-5,"max_c":1,"condition":"clear"}]},
        "currency":{"source":"НБТ","date":"2026-12-12","rates":[{"code":"USD","rate":10.9,"change":0.05},{"code":"EUR","rate":"11,8","change":-0.1}]},
        "news":{"main":[{"title":"Первая новость"},{"title":"Вторая новость"}]}}}"""

    /** Lays the widgets out through [WidgetLayer] on a 960×540 canvas and draws each one. */
    private fun draw(widgets: String, feedJson: String? = feed, images: Map<String, String> = emptyMap()): Map<String, Recorder> {
        // A full-canvas video area plus the given widgets. withImagePaths maps content version ids
        // to local image files.
        val layout = ContentLayoutParser.parseJson("""{"version":1,"video":{"x":0,"y":0,"w":1,"h":1},"widgets":[$widgets]}""")!!
            .withImagePaths(images)
        layer = WidgetLayer(app).apply { feed = FeedParser.parse(feedJson, System.currentTimeMillis()); timezone = zone }
        layer.show(layout, 960, 540)
        // One child per widget in layout order, so child i renders widget i.
        assertEquals(layout.widgets.size, layer.childCount)
        return layout.widgets.indices.associate { i -> layout.widgets[i].id to render(layer.getChildAt(i)) }
    }

    /**
     * Each child is drawn at its layout-param size, which is its rect scaled to the 960×540
     * canvas.
     */
    private fun render(v: View) = record(v, v.layoutParams.width, v.layoutParams.height)

    /**
     * Runs after each test and fails it if any LiteWidget log message contains "disabled".
     */
    @After
    fun noWidgetDisabledItself() {
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("LiteWidget").map { it.msg }.filter { "disabled" in it })
    }

    /**
     * Rect values are fractions of the canvas width and height.
     */
    private fun rect(x: Double, y: Double, w: Double, h: Double) = """"rect":{"x":$x,"y":$y,"w":$w,"h":$h}"""

    @Test
    fun `clocks show time, date or both in the layout's zone`() {
        val before = System.currentTimeMillis()
        val r = draw("""{"id":"t","kind":"clock",${rect(0.0, 0.0, 0.3, 0.2)},"config":{"format":"time","bg_color":"#112233"}},
            {"id":"d","kind":"clock",${rect(0.0, 0.3, 0.3, 0.2)},"config":{"format":"date"}},
            {"id":"td","kind":"clock",${rect(0.0, 0.6, 0.5, 0.3)}}""")
        // Either side of a minute's turn the clock may show the time from before or after drawing.
        fun f(p: String) = listOf(before, System.currentTimeMillis())
            .map { SimpleDateFormat(p, Locale("ru", "RU")).apply { timeZone = TimeZone.getTimeZone(zone) }.format(it) }
        assertTrue(r["t"]!!.strings().single() in f("HH:mm"))
        assertTrue(r["t"]!!.hasColor(0xFF112233.toInt()))
        // Either the long date form or the short one is accepted.
        assertTrue(r["d"]!!.strings().single() in f("EEEE, d MMMM") + f("EE, d MMM"))
        assertTrue(r["td"]!!.strings().first() in f("HH:mm"))
        // The combined clock draws exactly two texts, the time first.
        assertEquals(2, r["td"]!!.strings().size)
    }

    @Test
    fun `ticker and news scroll their text, news titles with a separator, nothing for stale news`() {
        val widgets = """{"id":"tk","kind":"ticker",${rect(0.0, 0.0, 1.0, 0.1)},"config":{"text":"Скидки до 50%","text_color":"#FFCC00"}},
            {"id":"nw","kind":"news",${rect(0.0, 0.5, 1.0, 0.1)},"config":{"source_id":"main"}}"""
        val r = draw(widgets)
        // The ticker may draw its text more than once while scrolling, each time in the configured
        // colour. isNotEmpty stops the all check from passing on no drawing at all.
        assertTrue(r["tk"]!!.texts.all { it == ("Скидки до 50%" to 0xFFFFCC00.toInt()) } && r["tk"]!!.texts.isNotEmpty())
        // The news titles are joined with two spaces, a bullet and two spaces.
        assertTrue(r["nw"]!!.strings().all { it == "Первая новость  •  Вторая новость" } && r["nw"]!!.texts.isNotEmpty())

        // A generated_at in 2020 makes the whole feed stale, and the news widget should then draw
        // nothing.
        val stale = feed.replace(Regex("\"generated_at\":\"[^\"]+\""), "\"generated_at\":\"2020-01-01T00:00:00Z\"")
        assertTrue(draw(widgets, stale)["nw"]!!.texts.isEmpty())
    }

    @Test
    fun `currency rows follow the configured order with coloured change arrows`() {
        // The codes list EUR before USD, the reverse of the feed's order.
        val r = draw("""{"id":"cu","kind":"currency",${rect(0.0, 0.0, 0.6, 0.5)},"config":{"codes":["EUR","USD"]}}""")["cu"]!!
        val s = r.strings()
        assertTrue(s.indexOf("EUR") in 0 until s.indexOf("USD"))
        // Rates are shown with two decimals and a comma, from both forms: the string "11,8"
        // becomes "11,80" and the number 10.9 becomes "10,90".
        assertTrue(s.containsAll(listOf("11,80", "10,90")))
        // A negative change is red with a down arrow and a typographic minus; a positive change is
        // green with an up arrow and a plus.
        assertTrue(r.texts.contains("▼ −0,10" to 0xFFFF453A.toInt()))
        assertTrue(r.texts.contains("▲ +0,05" to 0xFF34C759.toInt()))
    }

    @Test
    fun `weather shows now with its details, hours, and days with weekday labels and hi lo`() {
        val r = draw("""{"id":"now","kind":"weather",${rect(0.0, 0.0, 0.5, 0.3)},"config":{"show_city":true}},
            {"id":"tall","kind":"weather",${rect(0.6, 0.0, 0.2, 0.6)}},
            {"id":"hrs","kind":"weather",${rect(0.0, 0.4, 0.5, 0.25)},"config":{"mode":"hours"}},
            {"id":"days","kind":"weather",${rect(0.0, 0.7, 0.5, 0.3)},"config":{"mode":"days"}}""")
        // −3.4 °C is shown as −3° and wind 4.6 m/s as 5, with the typographic minus in the
        // temperatures.
        assertTrue(r["now"]!!.strings().containsAll(listOf("Алматы", "−3°", "Снег", "ощущается −8° · ветер 5 м/с")))
        assertTrue(r["now"]!!.hasColor(0xFFF2F5F9.toInt()))
        // The tall, narrow weather widget shows feels-like on its own, without the wind.
        assertTrue(r["tall"]!!.strings().contains("ощущается −8°"))
        assertTrue(r["hrs"]!!.strings().containsAll(listOf("10:00", "−2°", "11:00", "−1°")))
        // Days are shown with their labels and the max before the min. The entry for 2026-12-14 is
        // shown as a weekday plus day of month.
        assertTrue(r["days"]!!.strings().containsAll(listOf("Сегодня", "−2°", "−9°", "Пн 14", "+1°", "−5°")))
        assertTrue(r["days"]!!.hasColor(0xFFFFC83D.toInt()))
    }

    @Test
    fun `countdown shows the time left, then its done text`() {
        // The target is 2 h 5 min 30 s ahead, so "02" hours and "05" minutes still hold after the
        // few milliseconds until drawing.
        val soon = iso(System.currentTimeMillis() + (2 * 3600 + 5 * 60) * 1000L + 30_000)
        val r = draw("""{"id":"c1","kind":"countdown",${rect(0.0, 0.0, 0.6, 0.4)},"config":{"target_at":"$soon","title":"До открытия"}},
            {"id":"c2","kind":"countdown",${rect(0.0, 0.5, 0.6, 0.4)},"config":{"target_at":"2020-01-01T00:00:00Z","done_text":"Мы открыты!"}}""")
        assertTrue(r["c1"]!!.strings().containsAll(listOf("До открытия", "02", "05", "часа", "минут")))
        assertEquals(listOf("Мы открыты!"), r["c2"]!!.strings())
    }

    @Test
    fun `road sign shows its rows with distances, board pages past the rows that fit`() {
        // Twelve rows, from "Рейс 1" at 10:11 to "Рейс 12" at 10:22; more than fit the board at
        // once.
        val rows = (1..12).joinToString(",") { """["Рейс $it","10:${10 + it}"]""" }
        val widgets = """{"id":"rs","kind":"road_sign",${rect(0.0, 0.0, 0.5, 0.4)},"config":{"theme":"green","rows":[
              {"direction":"left","icon":"parking","text":"Парковка","distance_m":350},{"direction":"right","text":"Выход","distance_m":1400}]}},
            {"id":"bd","kind":"board",${rect(0.5, 0.0, 0.5, 0.3)},"config":{"title":"Вылеты","columns":["Рейс","Время"],"rows":[$rows]}}"""
        val r = draw(widgets)
        // 350 m is shown in metres; 1400 m is shown as "1,4 км".
        assertTrue(r["rs"]!!.strings().containsAll(listOf("Парковка", "350 м", "Выход", "1,4 км")))
        assertTrue(r["rs"]!!.hasColor(0xFF0F7A3D.toInt()))
        val first = r["bd"]!!.strings()
        // Column headers are drawn in upper case, and the last row does not fit on the first page.
        assertTrue(first.containsAll(listOf("Вылеты", "РЕЙС", "Рейс 1")) && "Рейс 12" !in first)
        // The board pages on real time. After this wait, its child is drawn again and should show
        // later rows: "Рейс 5" present and "Рейс 1" gone.
        Thread.sleep(8_100)
        val later = render(layer.getChildAt(1)).strings()
        assertTrue("Рейс 5" in later && "Рейс 1" !in later)
    }

    @Test
    fun `image shows its decoded file, a QR code reads back as its payload`() {
        val png = writePng(File(app.filesDir, "img.png"), 40, 40, 0xFFCC3366.toInt())
        val payload = "https://example.com/menu?table=12"
        val r = draw("""{"id":"im","kind":"image",${rect(0.0, 0.0, 0.3, 0.3)},"config":{"content_version_id":"cv-img","fit":"cover"}},
            {"id":"qr","kind":"qr",${rect(0.5, 0.0, 0.3, 0.6)},"config":{"url":"$payload","caption":"Меню","fg_color":"#102030","bg_color":"#F0F0E0"}}""",
            images = mapOf("cv-img" to png.path))
        assertTrue(r["im"]!!.hasColor(0xFFCC3366.toInt()))
        val qr = r["qr"]!!
        assertEquals(listOf("Меню"), qr.strings())
        // Decodes the drawn bitmap with ZXing, so the QR code's payload must survive rendering
        // with the custom colours.
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.bitmap.width, qr.bitmap.height, qr.pixels()))))
        assertEquals(payload, read.text)
    }
}
