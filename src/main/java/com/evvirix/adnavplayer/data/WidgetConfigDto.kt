/*
 * Widget position and text as Gson reads them; either may be null.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class WidgetConfigDto(
    @SerializedName("position")
    val position: String?,

    @SerializedName("text")
    val text: String?
)
