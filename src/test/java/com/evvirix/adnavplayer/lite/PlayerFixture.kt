/*
 * Gives playback tests a paired player whose device endpoints all answer with no news. Only the
 * package a test writes to the store drives what plays. Tests write media files, build playlist
 * items and an applied package over them, start PlayerActivity, then advance the main looper with
 * idle and read the queued proofs. serverTime shifts ServerClock by having the server answer one
 * request with a chosen Date.
 */
package com.evvirix.adnavplayer.lite

import android.os.Looper
import com.evvirix.adnavplayer.data.PlaybackEventDto
import com.evvirix.adnavplayer.data.appliedpackage.AppliedAsset
import com.evvirix.adnavplayer.data.appliedpackage.AppliedItem
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackage
import com.evvirix.adnavplayer.data.storage.StoredSession
import com.google.gson.JsonParser
import java.io.File
import java.time.Duration
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * A paired player whose Runtime talks to a quiet mock server, with packages written to the Store
 * as Runtime writes them. Videos are decoded by Robolectric's stand-in, [videoMs] long each.
 */
class PlayerFixture(private val videoMs: Map<String, Int> = emptyMap(), private val errorAtMs: Map<String, Int> = emptyMap()) {
    /**
     * The test application is expected to be a LiteApp, whose runtime owns the store and the proof
     * queue.
     */
    val app = RuntimeEnvironment.getApplication() as LiteApp
    /**
     * These are getters, so each access reads the app's current runtime and store.
     */
    val runtime get() = app.runtime
    val store get() = runtime.store
    val server = TestServer()

    init {
        // A 304 means nothing changed, so no package, config or feed arrives from the server. The
        // 600 s heartbeat interval keeps further beats out of a test's span.
        server.on("/packages/current") { json("", 304) }
        server.on("/config") { json("", 304) }
        server.on("/feeds") { json("", 304) }
        server.on("/heartbeat") { json("""{"ok":true,"next_poll_interval_seconds":600}""") }
        server.on("/commands/next") { json("""{"commands":[]}""") }
        Net.init(app, server.url())
        // A stored session makes Runtime start as paired, skipping the announce and activate
        // steps.
        store.session = StoredSession("reg-1", "acc-1", "ref-1", 3600, "t1", "scr-1", "Lobby")
        // Robolectric's MediaPlayer asks this provider for each data source. It matches the source
        // against the files named in videoMs, so unlisted names fall back to 10 000 ms.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val name = videoMs.keys.firstOrNull { source == DataSource.toDataSource(file(it).path) }
            ShadowMediaPlayer.MediaInfo(videoMs[name] ?: 10_000, 0).apply {
                // Schedules a player error (what 1, extra 0) at the given offset for names listed
                // in errorAtMs.
                errorAtMs[name]?.let { scheduleErrorAtOffset(it, 1, 0) }
            }
        }
    }

    fun file(name: String) = File(store.mediaDir(), name)

    /** A media file on disk: a real PNG for images, any bytes for videos. */
    fun media(name: String): File = file(name).apply {
        // The image is a 64×36 PNG filled with one colour.
        if (name.endsWith(".png")) writePng(this, 64, 36, 0xFF3366CC.toInt())
        else writeBytes(ByteArray(1024) { it.toByte() })
    }

    /** One playlist row: [version] names a file `<version>.<ext>` in the media folder. */
    fun item(position: Int, version: String, type: String = "ad", durationMs: Int? = null, offsetMs: Int? = null,
             layout: String? = null, variants: String? = null, widget: com.evvirix.adnavplayer.data.appliedpackage.AppliedWidget? = null) =
        AppliedItem("pi-$version", "bk-$version", version, position, durationMs, widget, offsetMs, type, null, null,
            layout?.let { JsonParser.parseString(it) }, variants?.let { JsonParser.parseString(it) })

    fun applied(items: List<AppliedItem>, publication: String = "pub-1", effectiveToMs: Long? = null): AppliedPackage {
        // Every file in the media folder becomes an asset keyed by its name without the extension.
        // Two files that share a base name keep only the later one.
        val files = store.mediaDir().listFiles()!!.associateBy { it.name.substringBeforeLast('.') }
        return AppliedPackage(publication, 1, "hash-$publication", System.currentTimeMillis(), "scr-1",
            files.values.mapIndexed { i, f -> AppliedAsset(f.name.substringBeforeLast('.'), f.path, f.length(), i, null, null) },
            items, effectiveToMs = effectiveToMs)
    }

    /**
     * setup() takes the activity through create, start and resume, so its onCreate runs before
     * this returns.
     */
    fun start(): PlayerActivity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()

    /**
     * Advances the main looper's clock by ms and runs every task due in that time.
     */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Reads up to 100 queued proofs. Reading does not remove them.
     */
    fun proofs(): List<PlaybackEventDto> = runtime.proofs.pending(100)

    /** Moves [ServerClock] so that the server's time is [ms] now (whole seconds, as HTTP dates are). */
    fun serverTime(ms: Long) {
        // The route is re-registered on each call, so the newest Date wins. The single request
        // below lets Net read it into ServerClock.
        server.on("/time") { MockResponse().setHeader("Date", httpDate(ms)) }
        Net.client.newCall(Request.Builder().url(server.url("/time")).build()).execute().close()
    }
}
