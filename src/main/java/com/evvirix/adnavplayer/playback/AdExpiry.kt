package com.evvirix.adnavplayer.playback

/**
 * Pure ad-entitlement clock. `effectiveToMs` is the moment the entitlement ends
 * (null = no expiry); ads stay allowed for a grace window after it. Time is
 * injected — no Android APIs.
 */
object AdExpiry {

    /** Grace window after the entitlement ends before ads are stopped. */
    const val GRACE_MS: Long = 15 * 60_000L

    /** True while ad playback is still allowed at [nowMs]. A null [effectiveToMs]
     *  never expires; otherwise ads are allowed until `effectiveToMs + graceMs`. */
    fun adsAllowed(effectiveToMs: Long?, nowMs: Long, graceMs: Long = GRACE_MS): Boolean =
        effectiveToMs == null || nowMs <= effectiveToMs + graceMs

    /** The instant ads switch off (`effectiveToMs + grace`); null when ads never
     *  expire. */
    fun expiresAtMs(effectiveToMs: Long?, graceMs: Long = GRACE_MS): Long? =
        effectiveToMs?.plus(graceMs)
}
