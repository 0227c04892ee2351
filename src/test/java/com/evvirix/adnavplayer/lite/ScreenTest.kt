/*
 * Renders PlayerActivity under Robolectric at 960×540 landscape and checks what reaches the
 * screen: the idle promo, the status badge, brightness and volume from the screen config, and
 * placement through an output layout. Each test fills PlayerFixture's store, starts the activity,
 * and pushes changes through onState and onConfig. It then draws views into a Recorder and
 * inspects the drawn texts and pixels.
 */
package com.evvirix.adnavplayer.lite

import android.graphics.Bitmap
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.evvirix.adnavplayer.data.DeviceConfigResponse
import com.evvirix.adnavplayer.playback.OutputLayoutPlanner
import com.evvirix.adnavplayer.playback.OutputLimits
import com.google.gson.Gson
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs

/**
 * Native graphics mode renders real pixels, so the hasColor and getPixel checks below see actual
 * colours.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class ScreenTest {

    /**
     * Wraps the given JSON members in a full config with fixed registration, tenant and screen
     * ids. Each call therefore replaces the whole config: a later call that omits a section drops
     * it.
     */
    private fun PlayerFixture.config(json: String) {
        store.config = Gson().fromJson("""{"registration_id":"reg-1","tenant_id":"t1","screen_id":"scr-1",$json}""", DeviceConfigResponse::class.java)
    }

    @Test
    fun `with nothing to play the idle promo shows its headline, phone and then the owner logo`() {
        val f = PlayerFixture()
        val activity = f.start()
        // The waiting message is set before any promo config exists; the config arrives
        // afterwards.
        activity.onState(Runtime.State.Waiting("Загрузка расписания…"))
        f.config(""""idle_promo":{"headline":"Здесь может быть ваша реклама","phone":"+7 700 123 45 67","note":"Звоните с 9 до 18","background_color":"#0B3D2E"}""")
        activity.onConfig()
        f.idle(0)
        // The waiting message shown before the promo arrived moves below it.
        val messages = find<TextView>(activity.window.decorView).first().parent as LinearLayout
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, messages.gravity)
        val promo = find<IdlePromoView>(activity.window.decorView).single()
        val shown = record(promo, 960, 540)
        assertTrue(shown.strings().containsAll(listOf("Здесь может быть ваша реклама", "+7 700 123 45 67")))
        // The promo's background_color must be painted somewhere in the drawn frame.
        assertTrue(shown.hasColor(0xFF0B3D2E.toInt()))

        val logo = writePng(f.file("logo.png"), 80, 80, 0xFFD02090.toInt())
        activity.onLogo(logo.path)
        // Drawn again after the translucent note, the logo keeps its full colour.
        assertTrue(record(promo, 960, 540).hasColor(0xFFD02090.toInt()))

        // A promo with only a headline is expected to draw no text at all.
        f.config(""""idle_promo":{"headline":"Без телефона"}""")
        activity.onConfig()
        assertEquals(emptyList<String>(), record(promo, 960, 540).strings())
    }

    @Test
    fun `the status badge shows a lost server, then OK again`() {
        val f = PlayerFixture()
        // Gives the media directory fixed StatFs figures before the activity starts.
        ShadowStatFs.registerStats(f.store.mediaDir(), 100_000, 50_000, 50_000)
        val activity = f.start()
        val badge = find<StatusBadge>(activity.window.decorView).single()
        // Points the client at port 1 on localhost and resets lastOkMs. With those two settings,
        // the failed call below should leave the badge reporting a lost server.
        Net.init(f.app, "http://127.0.0.1:1/")
        ScreenStatus.lastOkMs = 0
        // runCatching swallows the connection failure; only its effect on the status matters here.
        runCatching { Net.client.newCall(Request.Builder().url("http://127.0.0.1:1/x").build()).execute() }
        f.idle(5_000)
        assertEquals("Нет связи с сервером: сервер не отвечает", badge.status.text)

        Net.init(f.app, f.server.url())
        f.server.on("/ok") { json("{}") }
        // A successful call through the same client. Together with resetting downloadTotal, this
        // should clear the badge text.
        Net.client.newCall(Request.Builder().url(f.server.url("/ok")).build()).execute().close()
        ScreenStatus.downloadTotal = 0
        f.idle(5_000)
        assertNull(badge.status.text)
    }

    @Test
    fun `brightness follows the rule covering this minute, else the base, and volume reaches the player`() {
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val f = PlayerFixture()
        // Formats times in UTC to match the config's timezone. The rule starts 1_800_000 ms (30
        // min) before now and ends 30 min after.
        val hm = SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        f.config(""""timezone":"UTC","screen":{"brightness_pct":70,"volume_pct":0,"brightness_rules":[
            {"brightness_pct":5,"starts_at":"${hm.format(now - 1_800_000)}","ends_at":"${hm.format(now + 1_800_000)}","repeat_kind":"daily"}]}""")
        f.media("v1.mp4")
        f.store.saveApplied(f.applied(listOf(f.item(0, "v1"))))
        val activity = f.start()
        f.idle(0)
        // While the 5% rule is active, the window brightness is expected to be 0.1, not 0.05.
        // Without a rule, the base 70% gives 0.7 below.
        assertEquals(0.1f, activity.window.attributes.screenBrightness, 0.001f)
        // volume_pct 0 is expected to reach the most recently created MediaPlayer as a left volume
        // of 0.
        assertEquals(0f, players.last().leftVolume, 0.001f)

        f.config(""""screen":{"brightness_pct":70,"volume_pct":60}""")
        activity.onConfig()
        assertEquals(0.7f, activity.window.attributes.screenBrightness, 0.001f)
        assertEquals(0.6f, players.last().leftVolume, 0.001f)

        // A config with no screen section returns brightness to the system setting
        // (BRIGHTNESS_OVERRIDE_NONE).
        f.config("\"timezone\":\"UTC\"")
        activity.onConfig()
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness, 0.001f)
    }

    @Test
    fun `a rotated output segment lands where mapToOutput says, an unusable layout uses the whole display`() {
        val f = PlayerFixture()
        val red = 0xFFE02020.toInt(); val blue = 0xFF2040E0.toInt()
        // Red left half and blue right half at the screen's 400×200 size, so a pixel's colour
        // shows which source half landed there.
        writePng(f.file("v1.png"), 400, 200, red, blue)
        f.store.saveApplied(f.applied(listOf(f.item(0, "v1", durationMs = 60_000))))
        val screens = """"screens":[{"screen_id":"scr-1","primary":true,"screen":{"width_px":400,"height_px":200}}]"""
        // A 200×400 output with one segment that copies the whole 400×200 source rotated by 90°.
        f.config("""$screens,"output_layout":{"output_width":200,"output_height":400,"segments":[
            {"screen_id":"scr-1","src_x":0,"src_y":0,"src_w":400,"src_h":200,"dst_x":0,"dst_y":0,"rotation":90}]}""")
        val activity = f.start()
        f.idle(0)
        // Plans the same config with OutputLayoutPlanner to get the segment the activity should
        // use; source points are then mapped through it.
        val segment = OutputLayoutPlanner.plan(f.store.config, OutputLimits.LITE, "scr-1")!!.primary.segment
        val shot = record(activity.window.decorView, 960, 540)
        // Saves the frame to target/screens for viewing; no assert reads the file.
        File("target/screens").mkdirs()
        File("target/screens/rotated-output.png").outputStream().use { shot.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Checks source points at the centres of the red half (x=100) and the blue half (x=300),
        // both on row 100. Each mapped output point is scaled from 200×400 output units to the
        // 960×540 view (x·960/200, y·540/400) before its pixel is read.
        for ((x, color) in listOf(100.0 to red, 300.0 to blue)) {
            val (ox, oy) = segment.mapToOutput(x, 100.0)
            assertEquals(color, shot.bitmap.getPixel((ox * 960 / 200).toInt(), (oy * 540 / 400).toInt()))
        }

        // A zero output width makes the layout unusable. The picture should then fill the display:
        // red at the left-centre pixel (240,270) and blue at the right-centre pixel (720,270).
        f.config("""$screens,"output_layout":{"output_width":0,"output_height":400,"segments":[]}""")
        activity.onConfig()
        // A new Ready state pushes the content again after the config change.
        activity.onState(Runtime.State.Ready(f.applied(listOf(f.item(0, "v1", durationMs = 30_000)))))
        f.idle(0)
        val full = record(activity.window.decorView, 960, 540).bitmap
        assertEquals(listOf(red, blue), listOf(full.getPixel(240, 270), full.getPixel(720, 270)))
    }
}
