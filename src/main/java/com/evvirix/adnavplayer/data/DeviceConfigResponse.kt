/*
 * Carries a device's configuration as decoded from JSON. It holds the registration and tenant
 * identity, three polling intervals in seconds, and optional screen, timezone, location, branding
 * and layout settings. Each entry of the per-screen list reuses the same settings shape as the
 * top-level screen field.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/**
 * Optional nested objects stay null when their keys are absent, so callers must check them before
 * use.
 */
data class DeviceConfigResponse(
    @SerializedName("registration_id") val registrationId: String,
    @SerializedName("tenant_id") val tenantId: String,
    @SerializedName("screen_id") val screenId: String?,
    @SerializedName("heartbeat_interval_seconds") val heartbeatIntervalSeconds: Int,
    @SerializedName("commands_poll_interval_seconds") val commandsPollIntervalSeconds: Int,
    @SerializedName("config_poll_interval_seconds") val configPollIntervalSeconds: Int,
    @SerializedName("screen") val screen: ScreenSettingsDto? = null,
    @SerializedName("timezone") val timezone: String? = null,
    @SerializedName("location_name") val locationName: String? = null,
    @SerializedName("owner_logo") val ownerLogo: OwnerLogoDto? = null,
    @SerializedName("idle_promo") val idlePromo: IdlePromoDto? = null,
    @SerializedName("screens") val screens: List<DeviceScreenDto>? = null,
    @SerializedName("output_layout") val outputLayout: OutputLayoutDto? = null,
)
