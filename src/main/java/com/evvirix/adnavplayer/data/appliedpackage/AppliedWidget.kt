/*
 * Holds an item's optional widget: its kind, position and text, all nullable.
 */
package com.evvirix.adnavplayer.data.appliedpackage

data class AppliedWidget(
    val kind: String?,
    val position: String?,
    val text: String?,
)
