package com.evvirix.adnavplayer.lite

import android.graphics.Bitmap
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs

/**
 * The player's start here, where Robolectric is its host: LiteApp and PlayerActivity run against
 * the device server at api_base_url (the stand-in, stubs/device_server.py). Run by name only:
 *
 *     PATH="$PWD/stubs/bin:$PATH" mvn -B test -Dtest=PlayerStart -Dplayer.seconds=120 -Dplayer.videoMs=10000
 *
 * Videos are decoded by Robolectric's stand-in, each player.videoMs long. The main looper is kept
 * in step with real time; state changes and the player's log are printed, and a screenshot goes to
 * target/screens/ every few seconds.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class PlayerStart {
    @Test
    fun run() {
        // Read from -D properties on the mvn command line; the defaults match the example above.
        val videoMs = System.getProperty("player.videoMs", "10000").toInt()
        val seconds = System.getProperty("player.seconds", "120").toLong()
        ShadowLog.stream = System.out
        // Every video, whatever its source, reports videoMs.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(videoMs, 0) }
        // Robolectric's StatFs knows no disk: it is given this machine's figures for the media folder.
        val media = (RuntimeEnvironment.getApplication() as LiteApp).runtime.store.mediaDir()
        // Space is given in 4096-byte blocks: total, free and usable.
        ShadowStatFs.registerStats(media, (media.totalSpace / 4096).toInt(), (media.freeSpace / 4096).toInt(), (media.usableSpace / 4096).toInt())
        val activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        val runtime = (activity.application as LiteApp).runtime
        val screens = File("target/screens").apply { mkdirs() }
        val start = System.currentTimeMillis()
        var last = start
        var shown: Runtime.State? = null
        var shots = 0
        while (System.currentTimeMillis() - start < seconds * 1000) {
            Thread.sleep(50)
            val now = System.currentTimeMillis()
            // The looper is moved on by the real time passed, so scheduled work runs in step with
            // the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            val state = runtime.state
            // Only changes are printed, so a steady state logs once.
            if (state != shown) {
                shown = state
                println("PLAYER ${(now - start) / 1000}s ${describe(state)}")
            }
            // shots counts the pictures taken, so one is due whenever elapsed time passes the next
            // multiple of SHOT_MS.
            if ((now - start) / SHOT_MS >= shots) {
                val shot = File(screens, "screen-%03d.png".format(shots++))
                // Drawn at 960 by 540, the size set in @Config.
                shot.outputStream().use { record(activity.window.decorView, 960, 540).bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        // Counts at most 1000 proofs.
        println("PLAYER done: ${runtime.proofs.pending(1000).size} proofs still queued, screenshots in $screens")
    }

    private fun describe(state: Runtime.State) = when (state) {
        is Runtime.State.Pairing -> "pairing code=${state.code} message=${state.message}"
        is Runtime.State.Waiting -> "waiting: ${state.message}"
        is Runtime.State.Ready -> "ready: ${state.applied.publicationId} v${state.applied.versionNo}, ${state.applied.assets.size} files"
    }

    private companion object {
        const val SHOT_MS = 5_000L
    }
}
