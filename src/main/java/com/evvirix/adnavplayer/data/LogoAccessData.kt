/*
 * Logo access details read from JSON: a version id, a URL, and its expiry kept as a string.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class LogoAccessData(
    @SerializedName("version_id") val versionId: String,
    @SerializedName("url") val url: String,
    @SerializedName("expires_at") val expiresAt: String
)
