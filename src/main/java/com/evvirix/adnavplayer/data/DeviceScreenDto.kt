/*
 * Describes one entry of the screens list in the config response, with its own settings, timezone
 * and location name.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so an entry may lack a screen id or a primary flag.
 */
data class DeviceScreenDto(
    @SerializedName("screen_id") val screenId: String? = null,
    @SerializedName("primary") val primary: Boolean? = null,
    @SerializedName("screen") val screen: ScreenSettingsDto? = null,
    @SerializedName("timezone") val timezone: String? = null,
    @SerializedName("location_name") val locationName: String? = null,
)
