/*
 * Gson-mapped URL paired with its expiry timestamp, kept as a raw string.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class AssetUrlDto(
    @SerializedName("url") val url: String,
    @SerializedName("expires_at") val expiresAt: String,
)
