/*
 * Gson-mapped request body reporting the platform plus OS and player version strings.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/**
 * The platform defaults to "android", so callers pass only the two versions.
 */
data class AnnounceRequest(
    @SerializedName("platform") val platform: String = "android",
    @SerializedName("os_version") val osVersion: String,
    @SerializedName("player_version") val playerVersion: String,
)
