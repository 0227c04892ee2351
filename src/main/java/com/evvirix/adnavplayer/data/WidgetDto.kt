/*
 * Widget kind string plus its WidgetConfigDto from Gson; both may be null.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class WidgetDto(
    @SerializedName("kind")
    val kind: String?,

    @SerializedName("config")
    val config: WidgetConfigDto?
)
