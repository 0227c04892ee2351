/*
 * Drives PlayerActivity through device pairing against a TestServer answering by path. /announce
 * hands out a pairing code, which the screen must show. /activate confirms it on the second poll,
 * after which the stored session holds the returned tokens and the config loop calls with the new
 * bearer token. Other cases check that a failed activation waits for the poll interval before
 * announcing again, and that an unreachable server shows the no-connection message.
 */
package com.evvirix.adnavplayer.lite

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun `player shows the announced code and starts its loops once the code is confirmed`() {
        val server = TestServer()
        // Counts activation polls, so that the first poll finds the code still unconfirmed and
        // only the second returns tokens.
        var activations = 0
        server.on("/announce") {
            json("""{"registration_id":"reg-1","pairing_code":"482913","pairing_code_expires_at":"2099-01-01T00:00:00Z",
                "poll_interval_seconds":2,"poll_max_wait_seconds":30}""")
        }
        server.on("/activate") {
            // A 204 with no body means the code is not yet confirmed, so the player must poll
            // again.
            if (++activations == 1) json("", 204)
            else json("""{"access_token":"acc-1","refresh_token":"ref-1","expires_in":3600,"tenant_id":"t1","screen_id":"scr-1","description":"Lobby"}""")
        }
        // The 304 carries no config. The call alone shows that the post-pairing loops have
        // started.
        server.on("/config") { json("", 304) }
        Net.init(app, server.url())

        val activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        // waitUntil polls until the code appears among the texts of any view under the window.
        waitUntil { "482913" in texts(activity.window.decorView) }

        waitUntil { server.calls("/config").isNotEmpty() }
        // The tokens and description from the second /activate answer are kept in the store's
        // session.
        val session = (app as LiteApp).runtime.store.session!!
        assertEquals("acc-1", session.accessToken)
        assertEquals("Lobby", session.description)
        assertEquals("Bearer acc-1", server.calls("/config").first().getHeader("Authorization"))
        // The activation request body must carry the code that /announce handed out.
        assertTrue(server.calls("/activate").first().body.readUtf8().contains("482913"))
    }

    @Test
    fun `a failed activation announces a new code after the poll interval, not at once`() {
        val server = TestServer()
        server.on("/announce") {
            json("""{"registration_id":"reg-1","pairing_code":"482913","pairing_code_expires_at":"2099-01-01T00:00:00Z",
                "poll_interval_seconds":2,"poll_max_wait_seconds":30}""")
        }
        server.on("/activate") { json("", 500) }
        Net.init(app, server.url())

        Robolectric.buildActivity(PlayerActivity::class.java).setup()
        waitUntil { server.calls("/activate").isNotEmpty() }
        // The sleep is shorter than the 2 s poll interval, so a player that waits the interval
        // stays below three announces.
        Thread.sleep(1500)
        assertTrue(server.calls("/announce").size < 3)
    }

    @Test
    fun `an unreachable server shows the no-connection message`() {
        // Nothing listens on port 1 here, so every call fails to connect.
        Net.init(app, "http://127.0.0.1:1/")
        val activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        // Only the message's prefix is matched, because the rest of the text may vary.
        waitUntil { texts(activity.window.decorView).any { it.startsWith("Нет связи с сервером") } }
    }
}
