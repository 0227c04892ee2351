/*
 * Gson-mapped request body that pairs a registration id with its pairing code under snake_case
 * JSON keys.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class ActivateRequest(
    @SerializedName("registration_id")
    val registrationId: String,
    @SerializedName("pairing_code")
    val pairingCode: String,
)
