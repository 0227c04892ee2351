/*
 * Models one applied publication version with its assets, optional items and an optional effective
 * time window.
 */
package com.evvirix.adnavplayer.data.appliedpackage

data class AppliedPackage(
    val publicationId: String,
    val versionNo: Int,
    val packageHash: String,
    val appliedAtMs: Long,
    val screenId: String?,
    val assets: List<AppliedAsset>,
    val items: List<AppliedItem>? = null,
    val effectiveFromMs: Long? = null,
    val effectiveToMs: Long? = null,
)

/**
 * True only when items is non-null and some item has a startOffsetMs; a null or empty list gives
 * false.
 */
fun AppliedPackage.hasSchedule(): Boolean =
    items?.any { it.startOffsetMs != null } == true
