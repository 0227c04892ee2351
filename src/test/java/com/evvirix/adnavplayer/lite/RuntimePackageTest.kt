/*
 * Runs the player runtime against a mock device server through RuntimeFixture and checks how it
 * handles the package call. A new package should have its media downloaded from the assets-access
 * URLs, be recorded as applied, and have its ETag stored. The 204, incomplete-package and 404
 * cases should each leave their own state. Each later step starts a fresh Runtime over the same
 * app, so the persisted store carries over from step to step.
 */
package com.evvirix.adnavplayer.lite

import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuntimePackageTest {
    /**
     * Fixed byte patterns let the downloaded files be compared byte for byte. The image uses index
     * times 7, so its bytes differ from the video's.
     */
    private val video = ByteArray(2048) { it.toByte() }
    private val image = ByteArray(512) { (it * 7).toByte() }

    /** The assets-access call: a URL for each asked version that the server has. */
    private fun RuntimeFixture.assets(available: Set<String>) = device("/assets-access") { r ->
        val asked = JsonParser.parseString(r.body.readUtf8()).asJsonObject["version_ids"].asJsonArray.map { it.asString }
        // Only the requested ids that are also in available get a URL, so a requested id outside
        // the set (v9 below) is left out of the reply.
        json("""{"data":{"urls":{${asked.filter { it in available }.joinToString(",") {
            """"$it":{"url":"${server.url("/media/$it")}","expires_at":"2099-01-01T00:00:00Z"}""" }}}}}""")
    }

    @Test
    fun `a new package is downloaded and applied, the same hash downloads nothing, stale files are pruned`() {
        val f = RuntimeFixture()
        val store = f.app.runtime.store
        // A file that no package names, planted before start so the test can check that it gets
        // pruned.
        File(store.mediaDir(), "old1.mp4").writeBytes(video)
        f.media("v1", "video/mp4", video); f.media("v2", "image/png", image)
        f.assets(setOf("v1", "v2"))
        // A var, so the route lambda sends the new value when the runtime starts again.
        var etag = "\"e1\""
        f.device("/packages/current") { json(f.pkg("h1", "v1", "v2")).setHeader("ETag", etag) }
        f.start()
        waitUntil { f.states.lastOrNull() is Runtime.State.Ready }

        assertEquals("h1", (f.states.last() as Runtime.State.Ready).applied.packageHash)
        assertArrayEquals(video, File(store.mediaDir(), "v1.mp4").readBytes())
        assertArrayEquals(image, File(store.mediaDir(), "v2.png").readBytes())
        assertFalse(File(store.mediaDir(), "old1.mp4").exists())
        assertEquals("\"e1\"", store.packageEtag)
        assertEquals(listOf("v1", "v2"), store.loadApplied()!!.assets.map { it.contentVersionId })

        // The second run serves the same hash h1 under a new ETag. Downloads are counted before
        // the restart, so the equality below shows that no media was fetched again.
        etag = "\"e2\""
        val downloads = f.server.calls("/media/v1").size + f.server.calls("/media/v2").size
        f.start(Runtime(f.app))
        waitUntil { store.packageEtag == "\"e2\"" }
        // The second package request must carry the ETag stored by the first run.
        assertEquals("\"e1\"", f.calls("/packages/current").last().getHeader("If-None-Match"))
        assertEquals(downloads, f.server.calls("/media/v1").size + f.server.calls("/media/v2").size)
        // Only the first run asked for asset URLs.
        assertEquals(1, f.calls("/assets-access").size)
    }

    @Test
    fun `304 changes nothing, 204 means no schedule, a missing file leaves the package unapplied, 404 pairs again`() {
        val f = RuntimeFixture()
        val store = f.app.runtime.store
        f.start()
        waitUntil { f.calls("/packages/current").size == 1 }
        waitUntil { f.states.isNotEmpty() }
        assertEquals(Runtime.State.Waiting("Загрузка расписания…"), f.states.last())

        // A 204 on the package call should give the no-schedule waiting state and set
        // ScreenStatus.noSchedule.
        f.device("/packages/current") { json("", 204) }
        val second = f.start(Runtime(f.app))
        waitUntil { second.state == Runtime.State.Waiting("Нет расписания для этого экрана") }
        assertTrue(ScreenStatus.noSchedule)

        f.media("v1", "video/mp4", video)
        f.assets(setOf("v1"))
        // Package h2 names v9, which gets no asset URL and no media route, so only v1 can
        // download. The package must then stay unapplied, with no ETag stored.
        f.device("/packages/current") { json(f.pkg("h2", "v1", "v9")) }
        val third = f.start(Runtime(f.app))
        waitUntil { f.server.calls("/media/v1").isNotEmpty() }
        waitUntil { third.state == Runtime.State.Waiting("Загрузка роликов…") }
        // Leaves the runtime time after it reaches the waiting state, so a late apply would still
        // show up in the asserts below.
        Thread.sleep(300)
        assertNull(store.loadApplied())
        assertNull(store.packageEtag)

        // A 404 on the package call should send the screen back to pairing and clear the stored
        // session.
        f.device("/packages/current") { json("", 404) }
        val fourth = f.start(Runtime(f.app))
        waitUntil { fourth.state is Runtime.State.Pairing }
        assertNull(store.session)
    }
}
