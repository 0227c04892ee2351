package com.evvirix.adnavplayer.playback

/**
 * Как отдельный экран вписывает контент в холст макета [canvasW]×[canvasH] через [segments].
 *
 * [timezone]/[locationName] — пер-экранная геоинформация. Оба nullable.
 */
data class ScreenPlacement(
    val screenId: String,
    val primary: Boolean,
    val canvasW: Int,
    val canvasH: Int,
    val segments: List<OutputSegment>,
    val timezone: String?,
    val locationName: String?,
) {
    /** Самый первый сегмент. */
    val segment: OutputSegment get() = segments.first()
}
