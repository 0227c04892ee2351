/*
 * Groups one registration's access and refresh tokens with its tenant and optional screen details.
 */
package com.evvirix.adnavplayer.data.storage

/**
 * As a data class, equality compares all seven fields, including both tokens.
 */
data class StoredSession(
    val registrationId: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Int,
    val tenantId: String,
    val screenId: String?,
    val description: String?,
)
