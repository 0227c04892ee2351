package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

// ===== Auth: Refresh =====
// Бекенд может вернуть refresh_token или не вернуть
data class RefreshTokenResponse(
    @SerializedName("access_token")
    val accessToken: String,

    @SerializedName("refresh_token")
    val refreshToken: String?,

    @SerializedName("expires_in")
    val expiresIn: Int
)
