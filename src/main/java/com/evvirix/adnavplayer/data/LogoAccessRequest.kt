/*
 * Request body naming one logo asset by id, serialized as asset_id.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class LogoAccessRequest(
    @SerializedName("asset_id") val assetId: String
)
