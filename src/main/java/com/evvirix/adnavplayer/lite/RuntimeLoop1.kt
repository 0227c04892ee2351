package com.evvirix.adnavplayer.lite

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * A simple crash-proof loop: waits [initialDelayMs], runs [body], and uses its returned delay
 * before the next iteration. [name] tags log output. Cancellable via the job's scope.
 */
internal suspend fun CoroutineScope.loop(
    initialDelayMs: Long,
    body: suspend () -> Long,
    name: String,
) {
    delay(initialDelayMs)
    while (isActive) {
        // Any Exception is logged and the loop keeps running; a CancellationException is also an
        // Exception, but the next delay rethrows it on a cancelled job.
        val sleep = try {
            body()
        } catch (e: Exception) {
            Log.w("LiteRuntime", "$name: ${e.javaClass.simpleName}: ${e.message}")
            // After a failure, wait one minute (60,000 ms) before retrying.
            60_000L
        }
        delay(sleep)
    }
}
