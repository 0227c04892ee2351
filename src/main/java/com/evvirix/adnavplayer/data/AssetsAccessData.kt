/*
 * Gson-mapped map from string keys to a URL and its expiry.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class AssetsAccessData(
    @SerializedName("urls") val urls: Map<String, AssetUrlDto>,
)
