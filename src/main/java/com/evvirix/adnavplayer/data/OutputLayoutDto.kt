/*
 * Gson-mapped JSON shape giving an output canvas width and height plus the screen segments placed
 * on it.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class OutputLayoutDto(
    @SerializedName("output_width")
    val outputWidth: Double? = null,
    @SerializedName("output_height")
    val outputHeight: Double? = null,
    @SerializedName("segments")
    val segments: List<OutputSegmentDto>? = null
)
