package com.evvirix.adnavplayer.data

/**
 * ProofBatchUpload — splits a proof batch into independently-accepted
 * micro-batches so one rejected proof (422) does not reject the entire
 * batch.
 *
 * On 422 the batch is halved and re-sent until only the rejected proof(s)
 * remain, which are reported as rejected. Any other status besides 200
 * stops the upload immediately; the remaining events are neither accepted
 * nor rejected.
 */
object ProofBatchUpload {

    /** accepted = confirmed by a HTTP 200 (possibly a micro-batch);
     *  rejected = single proofs still answered with 422;
     *  stoppedCode = first status that was neither 200 nor 422, or null. */
    data class Outcome<T>(
        val accepted: List<T>,
        val rejected: List<T>,
        val stoppedCode: Int?
    )

    /**
     * Accepted and rejected hold events in list order; events after a stop code appear in neither
     * list.
     */
    suspend fun <T> upload(events: List<T>, send: suspend (List<T>) -> Int): Outcome<T> {
        val accepted = mutableListOf<T>()
        val rejected = mutableListOf<T>()
        val stoppedCode = uploadBatch(events, send, accepted, rejected)
        return Outcome(accepted, rejected, stoppedCode)
    }

    private suspend fun <T> uploadBatch(
        batch: List<T>,
        send: suspend (List<T>) -> Int,
        accepted: MutableList<T>,
        rejected: MutableList<T>
    ): Int? {
        // An empty list is never sent and counts as neither stopped nor accepted, which also
        // covers an empty upload.
        if (batch.isEmpty()) return null
        val code = send(batch)
        return when {
            code == 200 -> {
                accepted.addAll(batch)
                null
            }
            code == 422 -> {
                if (batch.size == 1) {
                    // A single proof still rejected is recorded as rejected.
                    rejected.addAll(batch)
                    null
                } else {
                    // Splits so the left half gets the smaller share on odd sizes, e.g. 5 proofs
                    // become 2 then 3; each 422 halves again until single proofs remain.
                    val half = batch.size / 2
                    // The right half is sent only when the left half returns null; a stop code
                    // from the left leaves the right half unsent and unreported.
                    uploadBatch(batch.subList(0, half), send, accepted, rejected)
                        ?: uploadBatch(batch.subList(half, batch.size), send, accepted, rejected)
                }
            }
            else -> code // any other status stops the upload
        }
    }
}
