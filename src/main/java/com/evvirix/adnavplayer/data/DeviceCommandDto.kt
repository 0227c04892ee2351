/*
 * Holds one device command as decoded by Gson, which maps the snake_case JSON keys onto these
 * Kotlin properties.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/**
 * Gson fills the untyped payload values with maps, lists, strings, booleans or Double numbers.
 */
data class DeviceCommandDto(
    @SerializedName("id") val id: String,
    @SerializedName("command_kind") val commandKind: String,
    @SerializedName("payload") val payload: Map<String, Any>? = null,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("expires_at") val expiresAt: String?,
    @SerializedName("correlation_id") val correlationId: String? = null,
)
