/*
 * Gson model of one brightness schedule rule; all fields are nullable, and the time fields stay as
 * raw, unparsed strings.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class BrightnessRuleDto(
    @SerializedName("brightness_pct") val brightnessPct: Int?,
    @SerializedName("starts_at") val startsAt: String?,
    @SerializedName("ends_at") val endsAt: String?,
    @SerializedName("repeat_kind") val repeatKind: String?,
    @SerializedName("effective_date") val effectiveDate: String?,
)
