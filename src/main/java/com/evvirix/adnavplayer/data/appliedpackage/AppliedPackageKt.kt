@file:JvmName("AppliedPackageKt")

package com.evvirix.adnavplayer.data.appliedpackage

/**
 * True as soon as one item has a start offset; a null or empty item list gives false.
 */
fun AppliedPackage.hasSchedule(): Boolean =
    items?.any { it.startOffsetMs != null } == true
