/*
 * Gson model of the current playback package, identified by publication id, version number and
 * hash, with its playlist items, package media and an optional effective window.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class CurrentPackageResponse(
    @SerializedName("publication_id") val publicationId: String,
    @SerializedName("version_no") val versionNo: Int,
    @SerializedName("package_hash") val packageHash: String,
    @SerializedName("effective_from") val effectiveFrom: String? = null,
    @SerializedName("effective_to") val effectiveTo: String? = null,
    @SerializedName("items") val items: List<PlaylistItemDto>,
    @SerializedName("media") val media: PackageMediaDto
)
