/*
 * Gson maps the response's top-level data object into AssetsAccessData.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class AssetsAccessResponse(
    @SerializedName("data") val data: AssetsAccessData
)
