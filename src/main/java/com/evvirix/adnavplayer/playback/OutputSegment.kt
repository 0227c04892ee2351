/*
 * Describes one screen's slice of a source frame: a point is shifted to the source rectangle's
 * corner, mirrored by the flip, rotated, then offset to its destination. Quarter turns swap the
 * destination width and height.
 */
package com.evvirix.adnavplayer.playback

data class OutputSegment(
    val screenId: String,
    val srcX: Int,
    val srcY: Int,
    val srcW: Int,
    val srcH: Int,
    val dstX: Int,
    val dstY: Int,
    val rotation: Int,
    val flip: OutputFlip,
) {
    val dstW: Int
        get() = if (swapped) srcH else srcW

    val dstH: Int
        get() = if (swapped) srcW else srcH

    fun mapToSegment(x: Double, y: Double): Pair<Double, Double> {
        var sx = x - srcX
        var sy = y - srcY
        if (flip == OutputFlip.H) sx = srcW - sx
        if (flip == OutputFlip.V) sy = srcH - sy
        // Rotation comes after the flip, and values other than 90, 180 or 270 leave the point
        // unrotated. Example: with srcW 100 and srcH 50, rotation 90 maps (10, 0) to (50, 10).
        return when (rotation) {
            90 -> srcH - sy to sx
            180 -> srcW - sx to srcH - sy
            270 -> sy to srcW - sx
            else -> sx to sy
        }
    }

    fun mapToOutput(x: Double, y: Double): Pair<Double, Double> {
        val (sx, sy) = mapToSegment(x, y)
        return sx + dstX to sy + dstY
    }

    val transform: SegmentTransform
        get() = SegmentTransform(
            rotationDeg = rotation,
            scaleX = if (flip == OutputFlip.H) -1 else 1,
            scaleY = if (flip == OutputFlip.V) -1 else 1,
            translateX = mapToSegment(0.0, 0.0).first.toInt(),
            translateY = mapToSegment(0.0, 0.0).second.toInt(),
        )

    private val swapped: Boolean
        get() = rotation == 90 || rotation == 270
}
