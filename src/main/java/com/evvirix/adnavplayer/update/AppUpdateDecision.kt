package com.evvirix.adnavplayer.update

import com.evvirix.adnavplayer.data.AppReleaseDto

/**
 * Decides whether to install an update.
 *
 * Pure: no Android/JSON deps, so it can be unit-tested on the host.
 *
 * Inputs are already-parsed values; the transport (HTTPS/ETag/SHA-256 verify/PackageManager)
 * lives elsewhere.
 */
object AppUpdateDecision {

    /** Auto-check every 6h; first check ~5min after playback started. */
    const val AUTO_CHECK_INTERVAL_MS: Long = 6L * 60L * 60L * 1000L
    /**
     * 300,000 ms after playback start, used only until the first check has run.
     */
    const val AUTO_CHECK_INITIAL_DELAY_MS: Long = 5L * 60L * 1000L

    /** Reject APKs larger than this before download/install. */
    const val MAX_APK_BYTES: Long = 200L * 1024L * 1024L

    /** Result of `GET /api/app/latest[?version_code=]`. */
    sealed interface LatestOutcome {
        /** 200 + release. [etag] is the response `ETag` header (may be null). */
        data class Ok(val release: AppReleaseDto, val etag: String?) : LatestOutcome
        /** 304 — unchanged; the cached release applies. */
        data object NotModified : LatestOutcome
        /** 204 — no eligible release published. */
        data object NoRelease : LatestOutcome
        /** Transport/HTTP/parse failure. */
        data class Error(val message: String) : LatestOutcome
    }

    /** What the updater should do next. */
    sealed interface Decision {
        /**
         * Returned only after the size and hash preflight checks pass.
         */
        data class Install(val release: AppReleaseDto) : Decision
        /** Nothing to do; installed build is current (or equal to the requested target). */
        data class UpToDate(val reason: String) : Decision
        /** The release must not be installed (requested build not published, too large, bad hash). */
        data class Rejected(val reason: String) : Decision
        /** The latest release could not be fetched — retry later. */
        data class Unavailable(val reason: String) : Decision
    }

    /**
     * @param outcome parsed `/api/app/latest` response (or 304/204/Error)
     * @param installedVersionCode version code of the running build
     * @param requestedVersionCode requested `version_code`, or null for "latest"
     * @param cachedRelease last accepted release, required to resolve a 304
     */
    fun decide(
        outcome: LatestOutcome,
        installedVersionCode: Int,
        requestedVersionCode: Int? = null,
        cachedRelease: AppReleaseDto? = null,
    ): Decision {
        // The requested build is already installed (or older) — nothing to do.
        if (requestedVersionCode != null && requestedVersionCode <= installedVersionCode) {
            // Checked before looking at the outcome, so even an Error or 204 reports up to date
            // when the pin is already satisfied.
            return Decision.UpToDate("installed $installedVersionCode ≥ requested $requestedVersionCode")
        }

        // Normalize the server response to latest= or short-circuit.
        val latest: AppReleaseDto = when (outcome) {
            is LatestOutcome.Ok -> outcome.release
            // A 304 is only meaningful against the cached release; without one there is nothing to
            // install, so this is treated as up to date rather than an error.
            LatestOutcome.NotModified ->
                cachedRelease ?: return Decision.UpToDate("not modified (304), nothing cached")
            LatestOutcome.NoRelease -> {
                // An empty 204 cannot satisfy a pinned build, so the caller sees a rejection
                // instead of a quiet no-op.
                if (requestedVersionCode != null) {
                    return Decision.Rejected("requested $requestedVersionCode not published (no release)")
                }
                return Decision.UpToDate("no release published (204)")
            }
            is LatestOutcome.Error -> return Decision.Unavailable(outcome.message)
        }

        // Never downgrade: equal or older server build means nothing to do.
        if (latest.versionCode <= installedVersionCode) {
            // With a pinned target, a server build at or below the installed one means the target
            // was never published, so this is a rejection, not "up to date".
            if (requestedVersionCode != null) {
                return Decision.Rejected(
                    "requested $requestedVersionCode not published (latest ${latest.versionCode})",
                )
            }
            return Decision.UpToDate("installed $installedVersionCode ≥ latest ${latest.versionCode}")
        }

        // A specific build newer than what is published was requested — refuse.
        if (requestedVersionCode != null && latest.versionCode < requestedVersionCode) {
            return Decision.Rejected(
                "requested $requestedVersionCode not published (latest ${latest.versionCode})",
            )
        }

        // Size cap from the release's sizeBytes.
        latest.sizeBytes?.let { size ->
            if (size > MAX_APK_BYTES) {
                return Decision.Rejected("apk too large: $size bytes > $MAX_APK_BYTES")
            }
        }

        // Integrity preflight: a usable hex SHA-256 is required before any download.
        if (!isSha256Hex(latest.sha256)) {
            return Decision.Rejected("invalid sha256 in release")
        }

        return Decision.Install(latest)
    }

    /**
     * `If-None-Match` for the next check. The stored [lastEtag] wins; failing that
     * derive a quoted ETag from the cached APK digest.
     * Returns null when there is no cached release to revalidate against.
     */
    fun ifNoneMatch(lastEtag: String?, cachedRelease: AppReleaseDto?): String? =
        when {
            // Without a cached release a 304 could not be resolved by decide, so no conditional
            // header is sent.
            cachedRelease == null -> null
            // A server-issued ETag is preferred over one derived from the digest.
            lastEtag != null -> lastEtag
            else -> cachedRelease.sha256?.let { etagFor(it) }
        }

    /** Quoted ETag derived from a SHA-256 hex digest. */
    fun etagFor(sha256: String): String = "\"$sha256\""

    /** True when [value] is a 64-char lowercase-or-uppercase hex SHA-256 digest. */
    fun isSha256Hex(value: String?): Boolean =
        value != null && value.length == 64 &&
            value.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

    /**
     * Should a background auto-check run now? Due 6h after the last check, or a one-shot
     * first check ~5min after playback started when no check has ever run.
     *
     * @param lastCheckMs [System.currentTimeMillis] of the last check, or null if never.
     * @param playbackStartedMs [System.currentTimeMillis] when playback started.
     */
    fun autoCheckDue(nowMs: Long, playbackStartedMs: Long, lastCheckMs: Long?): Boolean =
        if (lastCheckMs == null) nowMs - playbackStartedMs >= AUTO_CHECK_INITIAL_DELAY_MS
        else nowMs - lastCheckMs >= AUTO_CHECK_INTERVAL_MS

    /**
     * Parse the payload's `version_code` (number or numeric string).
     * Returns null for anything that is not a positive integer — i.e. plain "check for the
     * newest build" with no pinned target.
     */
    fun requestedVersionCode(payload: Map<String, Any>?): Int? {
        // A missing key and a null payload both mean "latest".
        val raw = payload?.get("version_code") ?: return null
        val n = when (raw) {
            is Number -> raw.toInt()
            is String -> raw.toIntOrNull()
            else -> null
        }
        // Zero, negatives, non-numeric strings and other types all yield null, so they mean
        // "latest" rather than a pinned build. A Double such as 3.9 truncates to 3.
        return n?.takeIf { it > 0 }
    }
}
