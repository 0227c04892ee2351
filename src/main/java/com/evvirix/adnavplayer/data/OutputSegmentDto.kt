/*
 * Gson-mapped JSON record for one segment of an output layout, linked to a screen by its
 * identifier.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/**
 * Each field is nullable with a null default, so a JSON key left out stays null here.
 */
data class OutputSegmentDto(
    @SerializedName("screen_id")
    val screenId: String? = null,
    @SerializedName("src_x")
    val srcX: Double? = null,
    @SerializedName("src_y")
    val srcY: Double? = null,
    @SerializedName("src_w")
    val srcW: Double? = null,
    @SerializedName("src_h")
    val srcH: Double? = null,
    @SerializedName("dst_x")
    val dstX: Double? = null,
    @SerializedName("dst_y")
    val dstY: Double? = null,
    @SerializedName("rotation")
    val rotation: Double? = null,
    @SerializedName("flip")
    val flip: String? = null
)
