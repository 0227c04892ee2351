/*
 * Describes one entry of an applied package, with optional timing, widget and raw JSON layout and
 * variant data.
 */
package com.evvirix.adnavplayer.data.appliedpackage

import com.google.gson.JsonElement

/**
 * contentVersionId is the only required key; OfflineCachePolicy rejects the package if no asset
 * carries it.
 */
data class AppliedItem(
    val playlistItemId: String?,
    val bookingId: String?,
    val contentVersionId: String,
    val position: Int,
    val durationMs: Int? = null,
    val widget: AppliedWidget? = null,
    val startOffsetMs: Int? = null,
    val itemType: String? = null,
    val mustPlay: Boolean? = null,
    val fallbackEligible: Boolean? = null,
    val layout: JsonElement? = null,
    val variants: JsonElement? = null,
)
