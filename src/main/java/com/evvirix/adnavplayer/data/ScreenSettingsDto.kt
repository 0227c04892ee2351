package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

// ================== screen_settings (полный объект, все поля опциональны) ==================
data class ScreenSettingsDto(
    @SerializedName("width_px")        val widthPx: Int? = null,
    @SerializedName("height_px")       val heightPx: Int? = null,
    @SerializedName("orientation")     val orientation: String? = null,
    @SerializedName("brightness_pct")  val brightnessPct: Int? = null,
    @SerializedName("volume_pct")      val volumePct: Int? = null,
    @SerializedName("brightness_rules") val brightnessRules: List<BrightnessRuleDto>? = null,
)
