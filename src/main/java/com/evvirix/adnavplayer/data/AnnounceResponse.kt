/*
 * Gson-mapped reply giving a registration id, a pairing code, that code's expiry time and two
 * polling limits in seconds.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/**
 * All fields are non-nullable in Kotlin, and the pairing code's expiry is a raw string that is not
 * parsed here.
 */
data class AnnounceResponse(
    @SerializedName("registration_id") val registrationId: String,
    @SerializedName("pairing_code") val pairingCode: String,
    @SerializedName("pairing_code_expires_at") val pairingCodeExpiresAt: String,
    @SerializedName("poll_interval_seconds") val pollIntervalSeconds: Int,
    @SerializedName("poll_max_wait_seconds") val pollMaxWaitSeconds: Int,
)
