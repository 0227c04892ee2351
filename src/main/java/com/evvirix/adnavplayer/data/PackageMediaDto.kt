/*
 * Gson-mapped JSON object holding a single assets access URL string.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class PackageMediaDto(
    @SerializedName("assets_access_url")
    val assetsAccessUrl: String
)
