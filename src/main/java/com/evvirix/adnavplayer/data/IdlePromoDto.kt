/*
 * Idle promo text and styling read from snake_case JSON keys: a headline, phone and note, color
 * strings, font, weight, and flags for uppercase and logo display.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable with a null default, so any key absent from the JSON stays null.
 */
data class IdlePromoDto(
    @SerializedName("headline") val headline: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("note") val note: String? = null,
    @SerializedName("background_color") val backgroundColor: String? = null,
    @SerializedName("text_color") val textColor: String? = null,
    @SerializedName("phone_color") val phoneColor: String? = null,
    @SerializedName("font") val font: String? = null,
    @SerializedName("weight") val weight: String? = null,
    @SerializedName("uppercase") val uppercase: Boolean? = null,
    @SerializedName("show_logo") val showLogo: Boolean? = null
)
