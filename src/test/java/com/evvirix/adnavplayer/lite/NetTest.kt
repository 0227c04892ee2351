/*
 * Checks that a plain request through Net.client also updates ServerClock and ScreenStatus. A
 * response Date two minutes ahead sets the clock offset, and one only about two seconds ahead sets
 * it back to zero. A call to a stopped server fails with an IOException and records the failure
 * time and a reason.
 */
package com.evvirix.adnavplayer.lite

import java.io.IOException
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetTest {
    /**
     * Runs the call synchronously and closes the response at once, so the test sees only what Net
     * records as a side effect, never the body.
     */
    private fun get(url: String) = Net.client.newCall(Request.Builder().url(url).build()).execute().close()

    @Test
    fun `every call passes the server clock and the screen status`() {
        val server = TestServer()
        // The handler reads serverNow on each request, so reassigning it changes the Date of later
        // answers.
        var serverNow = System.currentTimeMillis() + 120_000
        server.on("/t") { MockResponse().setHeader("Date", httpDate(serverNow)) }
        Net.init(RuntimeEnvironment.getApplication(), server.url())

        get(server.url("/t"))
        // HTTP dates carry whole seconds and time passes between building and reading the header,
        // so the offset is checked within ±2 s of 120 000 ms.
        assertTrue(ServerClock.offsetMs in 118_000..122_000)
        assertTrue(ScreenStatus.lastOkMs > 0)

        // A skew of about two seconds is read as no skew at all, which resets the offset that the
        // first call set.
        serverNow = System.currentTimeMillis() + 2_000
        get(server.url("/t"))
        assertEquals(0L, ServerClock.offsetMs)

        // Once the mock server is stopped, the next call cannot connect and execute() throws.
        server.server.shutdown()
        val failed = runCatching { get(server.url("/t")) }.exceptionOrNull()
        assertTrue(failed is IOException)
        assertTrue(ScreenStatus.lastFailMs > 0)
        assertNotNull(ScreenStatus.failReason)
    }
}
