/*
 * Gson-mapped reply holding access and refresh tokens, an integer expiry count and a tenant id,
 * with JSON keys renamed to snake_case through SerializedName.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/**
 * Screen id and description are declared nullable, so callers must handle both being absent.
 */
data class ActivateResponse(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("refresh_token")
    val refreshToken: String,
    @SerializedName("expires_in")
    val expiresIn: Int,
    @SerializedName("tenant_id")
    val tenantId: String,
    @SerializedName("screen_id")
    val screenId: String?,
    @SerializedName("description")
    val description: String?,
)
