/*
 * Checks the stored playback-proof queue. Events are added once per idempotency key and listed
 * oldest first up to a limit. Sent and rejected events leave the pending list, state survives a
 * new ProofQueue on the same app, and prune drops events by age.
 */
package com.evvirix.adnavplayer.lite

import com.evvirix.adnavplayer.data.PlaybackEventDto
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProofQueueTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds an event that differs only by its idempotency key, so equality below compares whole
     * records.
     */
    private fun event(key: String) = PlaybackEventDto("pub", "item", "scr", "cv", null,
        "2026-01-01T00:00:00.000Z", "2026-01-01T00:00:10.000Z", 10_000, "completed", key)

    @Test
    fun `events queue once per key, leave pending when marked and outlive the queue object`() {
        val queue = ProofQueue(app)
        // The second "a" is ignored, since its key is already queued.
        listOf("a", "b", "a", "c").forEach { queue.add(event(it)) }
        assertEquals(listOf("a", "b", "c"), queue.pending(10).map { it.idempotencyKey })
        // The limit keeps the oldest events first.
        assertEquals(listOf("a", "b"), queue.pending(2).map { it.idempotencyKey })
        assertEquals(event("b"), queue.pending(10)[1])

        // Both "sent" and "rejected" take an event off the pending list.
        queue.mark(listOf("a"), "sent")
        queue.mark(listOf("b"), "rejected")
        // A second queue over the same app sees the marks, so the queue's state is stored, not
        // held in the object.
        val reopened = ProofQueue(app)
        assertEquals(listOf("c"), reopened.pending(10).map { it.idempotencyKey })

        reopened.add(event("d"))
        reopened.prune(System.currentTimeMillis())
        assertEquals(listOf("c", "d"), reopened.pending(10).map { it.idempotencyKey })
        // Marking "a" and "b" back to pending does not return them to the list after the prune
        // above.
        reopened.mark(listOf("a", "b"), "pending")
        assertEquals(listOf("c", "d"), reopened.pending(10).map { it.idempotencyKey })
        // A cutoff eight days ahead drops even the pending "c" and "d".
        reopened.prune(System.currentTimeMillis() + 8 * 24 * 3_600_000L)
        assertEquals(emptyList<String>(), reopened.pending(10).map { it.idempotencyKey })
    }
}
