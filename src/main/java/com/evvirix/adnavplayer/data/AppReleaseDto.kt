/*
 * Gson-mapped description of one app release: an integer version code plus an optional name, byte
 * size, SHA-256 text, download URL, release time and notes.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/**
 * Only versionCode is non-nullable, and releasedAt and notes default to null so Kotlin callers can
 * omit them.
 */
data class AppReleaseDto(
    @SerializedName("version_code") val versionCode: Int,
    @SerializedName("version_name") val versionName: String?,
    @SerializedName("size_bytes") val sizeBytes: Long?,
    @SerializedName("sha256") val sha256: String?,
    @SerializedName("download_url") val downloadUrl: String?,
    @SerializedName("released_at") val releasedAt: String? = null,
    @SerializedName("notes") val notes: String? = null,
)
