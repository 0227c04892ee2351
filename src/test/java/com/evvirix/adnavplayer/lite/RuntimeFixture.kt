package com.evvirix.adnavplayer.lite

import com.evvirix.adnavplayer.data.storage.StoredSession
import com.evvirix.adnavplayer.playback.FeedSnapshot
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment

/**
 * A paired Runtime against a mock device server answering by path. Tokens are this test's own, so
 * the loops of an earlier test's Runtime (they run on) are refused and never counted here.
 */
class RuntimeFixture {
    val app = RuntimeEnvironment.getApplication() as LiteApp
    val server = TestServer()
    /**
     * A random id makes this test's tokens unique, so calls from earlier Runtimes fail mine() and
     * get 401.
     */
    val id = UUID.randomUUID().toString().take(8)
    /** Access tokens this test has issued; the last one is live. */
    val tokens = CopyOnWriteArrayList(listOf("acc-$id"))
    val states = CopyOnWriteArrayList<Runtime.State>()
    val logos = CopyOnWriteArrayList<String?>()
    val feeds = CopyOnWriteArrayList<FeedSnapshot?>()
    val listener = object : Runtime.Listener {
        override fun onState(state: Runtime.State) { states += state }
        override fun onFeed(feed: FeedSnapshot?) { feeds += feed }
        override fun onLogo(path: String?) { logos += path }
    }

    init {
        Net.init(app, server.url())
        // The session carries the first token; refreshes append further ones to tokens.
        app.runtime.store.session = StoredSession("reg-1", tokens[0], "ref-$id", 3600, "t1", "scr-1", "Lobby")
        device("/packages/current") { json("", 304) }
        device("/config") { json("", 304) }
        device("/feeds") { json("", 304) }
        device("/heartbeat") { json("""{"ok":true,"next_poll_interval_seconds":600}""") }
        device("/commands/next") { json("""{"commands":[]}""") }
        // Refresh is refused unless a test answers it, so a 401 on a device call ends in pairing
        // again.
        server.on("/auth/refresh") { json("", 401) }
    }

    /**
     * Requests without a Bearer header never count as this test's.
     */
    fun mine(r: RecordedRequest) = r.getHeader("Authorization")?.removePrefix("Bearer ") in tokens

    /** A device call: answered for this test's tokens, 401 for any other. */
    fun device(path: String, answer: (RecordedRequest) -> MockResponse) =
        server.on(path) { if (mine(it)) answer(it) else json("", 401) }

    /**
     * Calls from other Runtimes are left out.
     */
    fun calls(path: String) = server.calls(path).filter { mine(it) }

    /** Starts [runtime] as PlayerActivity does: listener first, then start(). */
    fun start(runtime: Runtime = app.runtime): Runtime = runtime.apply { listener = this@RuntimeFixture.listener; start() }

    fun media(id: String, type: String, bytes: ByteArray) =
        server.on("/media/$id") { MockResponse().setHeader("Content-Type", type).setBody(okio.Buffer().write(bytes)) }

    /**
     * Every item lasts 5 s and takes its place in the list from the order of versions.
     */
    fun pkg(hash: String, vararg versions: String) = """{"publication_id":"pub-$hash","version_no":1,"package_hash":"$hash",
        "items":[${versions.mapIndexed { i, v -> """{"playlist_item_id":"pi-$v","content_version_id":"$v","booking_id":null,
        "duration_ms":5000,"start_offset_ms":null,"position":$i}""" }.joinToString(",")}],
        "media":{"assets_access_url":"${server.url("/assets-access")}"}}"""
}
