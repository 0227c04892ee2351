/*
 * Gson-mapped JSON pair of an asset identifier and its access URL.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class OwnerLogoDto(
    @SerializedName("asset_id")
    val assetId: String,
    @SerializedName("access_url")
    val accessUrl: String
)
