/*
 * Exercises Runtime's background jobs against RuntimeFixture's mock server. The jobs cover config
 * with its ETag and owner logo, feeds, heartbeat contents, interval and unpairing on 404, and
 * commands with one ack each. They also cover proof upload in batches that halve on a 422, and
 * token refresh before and after a 401, where a refused refresh sends the player back to pairing.
 * Each test waits on recorded calls or listener events, because the loops run on their own
 * threads. Only requests bearing the test's own tokens are counted.
 */
package com.evvirix.adnavplayer.lite

import android.app.ActivityManager
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.PowerManager
import com.evvirix.adnavplayer.data.PlaybackEventDto
import com.google.gson.JsonParser
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class RuntimeJobsTest {
    private val logoBytes = ByteArray(300) { it.toByte() }

    @Test
    fun `config is saved with its ETag, the owner logo fetched into branding and dropped with it`() {
        val f = RuntimeFixture()
        val store = f.app.runtime.store
        f.media("lv1", "image/png", logoBytes)
        // The access call answers with the URL of the /media/lv1 bytes registered above.
        f.device("/logo-access") { json("""{"data":{"version_id":"lv1","url":"${f.server.url("/media/lv1")}","expires_at":"2099-01-01T00:00:00Z"}}""") }
        f.device("/config") { json("""{"registration_id":"reg-1","tenant_id":"t1","screen_id":"scr-1","heartbeat_interval_seconds":60,
            "commands_poll_interval_seconds":30,"config_poll_interval_seconds":300,"timezone":"Asia/Almaty",
            "owner_logo":{"asset_id":"logo-1","access_url":"${f.server.url("/logo-access")}"}}""").setHeader("ETag", "\"c1\"") }
        f.start()
        waitUntil { f.logos.isNotEmpty() }
        // onLogo reports the path of the downloaded logo, which must sit in the app's branding
        // folder.
        val logo = File(f.logos.single()!!)
        assertEquals(File(f.app.filesDir, "branding"), logo.parentFile)
        assertTrue(logo.readBytes().contentEquals(logoBytes))
        assertEquals("\"c1\"", store.configEtag)
        assertEquals("Asia/Almaty", store.config!!.timezone)
        // The logo access request names the config's asset id.
        assertTrue(JsonParser.parseString(f.calls("/logo-access").single().body.readUtf8()).toString().contains("logo-1"))

        // This config has no owner_logo, so the next Runtime must drop the saved logo.
        f.device("/config") { json("""{"registration_id":"reg-1","tenant_id":"t1","screen_id":"scr-1"}""").setHeader("ETag", "\"c2\"") }
        // A new Runtime on the same app and store reads the new config. Through the same listener
        // it reports a null logo as the second event.
        f.start(Runtime(f.app))
        waitUntil { f.logos.size == 2 }
        assertNull(f.logos.last())
        assertFalse(logo.exists())
        assertNull(store.logoPath)
    }

    @Test
    fun `feeds are saved, parsed into the runtime's feed and announced`() {
        val f = RuntimeFixture()
        val body = """{"data":{"generated_at":"2026-12-12T08:00:00Z","news":{"main":[{"title":"Новость"}]}}}"""
        f.device("/feeds") { json(body).setHeader("ETag", "\"f1\"") }
        val runtime = f.start()
        // The store keeps the raw body, data wrapper included, and Runtime parses it into its
        // feed.
        waitUntil(20_000) { f.feeds.isNotEmpty() }
        assertEquals("Новость", runtime.feed!!.news["main"]!!.single().title)
        assertEquals(body, runtime.store.feedsJson)
        assertEquals("\"f1\"", runtime.store.feedsEtag)
    }

    @Test
    fun `heartbeat reports state, health and version, follows the answered interval, and a 404 pairs again`() {
        val f = RuntimeFixture()
        val am = f.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // With 1 000 of 4 000 bytes available, 75 % of memory is in use.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4_000; availMem = 1_000 })
        // The media folder gets 1 000 blocks, 500 free and 250 available. The 75 % disk figure
        // shows that the count of available blocks is used: (1 000 − 250) / 1 000.
        ShadowStatFs.registerStats(f.app.runtime.store.mediaDir(), 1_000, 500, 250)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        val beats = java.util.concurrent.CopyOnWriteArrayList<Long>()
        f.device("/heartbeat") {
            beats += System.currentTimeMillis()
            // The first heartbeat asks for a 1 s interval. Every later one gets a 404.
            if (beats.size == 1) json("""{"ok":true,"next_poll_interval_seconds":1}""") else json("", 404)
        }
        f.start()
        waitUntil { beats.size == 1 }
        val hb = JsonParser.parseString(f.calls("/heartbeat").first().body.readUtf8()).asJsonObject
        assertEquals("online", hb["connectivity_status"].asString)
        assertEquals("idle", hb["playback_status"].asString)
        assertEquals(75.0, hb["mem_pct"].asDouble, 0.01)
        assertEquals(75.0, hb["disk_pct"].asDouble, 0.01)
        assertTrue(hb.has("cpu_pct") && hb.has("event_at"))
        assertEquals("1.3.6-lite", hb["player_version"].asString)
        assertEquals(16, hb["player_version_code"].asInt)

        waitUntil(25_000) { f.app.runtime.state is Runtime.State.Pairing }
        // The second beat comes 14–17 s after the first, so the 1 s asked for is raised to about
        // 15 s.
        assertTrue(beats[1] - beats[0] in 14_000..17_000)
        // The 404 clears the session, which is what puts the player back into pairing.
        assertNull(f.app.runtime.store.session)
    }

    @Test
    fun `commands are carried out and each acked once with its reason`() {
        val f = RuntimeFixture()
        var handed = false
        f.device("/commands/next") {
            // Five known kinds and one that the lite player does not support.
            val kinds = listOf("refresh_package", "refresh_token", "reboot", "update", "restart", "dim_lights")
            // The handed flag makes the six commands come in a single answer. Later polls get an
            // empty list.
            json(if (handed) """{"commands":[]}""" else """{"commands":[${kinds.joinToString(",") { """{"id":"cmd-$it","command_kind":"$it","created_at":null,"expires_at":null}""" }}]}""")
                .also { handed = true }
        }
        f.device("/ack") { json("""{"ok":true}""") }
        // A 204 from /app/latest gives the update command nothing to install.
        f.device("/app/latest") { json("", 204) }
        // Only this test's refresh token is accepted. The new access token joins tokens, so calls
        // made with it still count as this test's.
        f.server.on("/auth/refresh") { r ->
            if (r.getHeader("Authorization") == "Bearer ref-${f.id}") { f.tokens += "acc-${f.id}-2"; json("""{"access_token":"acc-${f.id}-2","expires_in":3600}""") }
            else json("", 401)
        }
        // After refresh_package, the second package request carries no If-None-Match, so the
        // preset ETag is dropped.
        f.app.runtime.store.packageEtag = "\"e0\""
        f.start()
        waitUntil(30_000) { f.calls("/ack").size == 6 }
        val acks = f.calls("/ack").associate { it.path.substringAfter("commands/").substringBefore("/ack") to it.body.readUtf8() }
        assertEquals(setOf("cmd-refresh_package", "cmd-refresh_token", "cmd-reboot", "cmd-update", "cmd-restart", "cmd-dim_lights"), acks.keys)
        // An unsupported command is acked with a failure reason. Supported ones get an empty
        // object.
        assertEquals("""{"failure_reason":"unsupported by lite"}""", acks["cmd-dim_lights"])
        assertEquals("{}", acks["cmd-reboot"])
        assertEquals("{}", acks["cmd-refresh_package"])
        assertEquals(1, shadowOf(f.app.getSystemService(Context.POWER_SERVICE) as PowerManager).timesRebooted)
        // refresh_token causes exactly one refresh call.
        assertEquals(1, f.server.calls("/auth/refresh").size)
        waitUntil { f.calls("/app/latest").isNotEmpty() && f.calls("/packages/current").size == 2 }
        assertEquals(listOf("\"e0\"", null), f.calls("/packages/current").map { it.getHeader("If-None-Match") })
        // Running three seconds of main-looper work lets the posted command handling finish before
        // the alarms are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(shadowOf(f.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
            .any { it.type == AlarmManager.RTC_WAKEUP })
    }

    @Test
    fun `proofs go up in batches, a 422 is halved down to the bad event, another code leaves the rest pending`() {
        val f = RuntimeFixture()
        val queue = f.app.runtime.proofs
        // Queues 200 events, with "bad" at index 77, then 30 "late" ones.
        fun event(key: String) = PlaybackEventDto("pub-1", "pi-1", "scr-1", "v1", null, "2026-12-12T08:00:00.000Z", null, 1000, "completed", key)
        (0 until 200).forEach { queue.add(event(if (it == 77) "bad" else "ok-$it")) }
        (0 until 30).forEach { queue.add(event("late-$it")) }
        val sizes = java.util.concurrent.CopyOnWriteArrayList<Int>()
        f.device("/events/playback") { r ->
            val keys = JsonParser.parseString(r.body.readUtf8()).asJsonObject["events"].asJsonArray.map { it.asJsonObject["idempotency_key"].asString }
            sizes += keys.size
            // Any batch that holds "bad" gets a 422, and any batch that holds a "late" key gets a
            // 503. The rest are accepted.
            when {
                "bad" in keys -> json("", 422)
                keys.any { it.startsWith("late") } -> json("", 503)
                else -> json("""{"batch_id":"b","received_count":${keys.size},"deduplicated_count":0}""")
            }
        }
        f.start()
        waitUntil(45_000) { sizes.lastOrNull() == 30 }
        // Gives the runtime time to handle the last 503 before the queue is read.
        Thread.sleep(300)
        // 200 and 100 fail, then 0–49 pass. 50–99 fails and splits into 25 that pass and 25 that
        // fail, then 12, 6 and 3 that fail. 75 passes alone, then 76–77 fails, and 76 and 77 go
        // one at a time, so "bad" alone is refused. Then the remainders 78–80, 81–86 and 87–99
        // pass, then 100–199. The 30 late events fail with 503.
        assertEquals(listOf(200, 100, 50, 50, 25, 25, 12, 6, 3, 1, 2, 1, 1, 3, 6, 13, 100, 30), sizes)
        // After the 503 the late events stay pending, in order, while "bad" and the accepted
        // events have left the queue.
        assertEquals((0 until 30).map { "late-$it" }, queue.pending(500).map { it.idempotencyKey })
    }

    @Test
    fun `a stale token is refreshed first, a 401 forces one refresh and retry, a refused refresh pairs again`() {
        val f = RuntimeFixture()
        // A token issued two hours ago with a 3 600 s lifetime is stale, so Runtime refreshes
        // before its first call.
        f.app.getSharedPreferences("lite", Context.MODE_PRIVATE).edit().putLong("token_at", System.currentTimeMillis() - 7_200_000).commit()
        var refreshes = 0
        f.server.on("/auth/refresh") {
            refreshes++
            if (refreshes <= 2) { f.tokens += "acc-${f.id}-$refreshes"; json("""{"access_token":"acc-${f.id}-$refreshes","refresh_token":"ref-${f.id}","expires_in":3600}""") }
            else json("", 401)
        }
        // Config refuses the first refreshed token, which forces one refresh and a retry with the
        // second token.
        f.device("/config") { r -> if (r.getHeader("Authorization") == "Bearer acc-${f.id}-1") json("", 401) else json("", 304) }
        // The heartbeat always answers 401, which leads to the refused refresh and so back to
        // pairing.
        f.device("/heartbeat") { json("", 401) }
        f.start()
        waitUntil { f.app.runtime.state is Runtime.State.Pairing }
        assertEquals(listOf("Bearer acc-${f.id}-1", "Bearer acc-${f.id}-2"), f.calls("/config").take(2).map { it.getHeader("Authorization") })
        // Three refreshes in all: one for the stale token, then one per 401 until the third is
        // refused.
        assertEquals(3, refreshes)
        assertNull(f.app.runtime.store.session)
    }

    @Test
    fun `the player stays the HOME activity`() {
        val app = RuntimeFixture().app
        // ensureDefault reports success, and the HOME intent then resolves to PlayerActivity.
        assertTrue(HomeLauncher.ensureDefault(app))
        val home = app.packageManager.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY)
        assertEquals(PlayerActivity::class.java.name, home!!.activityInfo.name)
        assertNotNull(app.runtime)
    }
}
