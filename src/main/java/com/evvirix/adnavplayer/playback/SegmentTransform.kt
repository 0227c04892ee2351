package com.evvirix.adnavplayer.playback

/**
 * Аффинное преобразование сегмента: масштаб (scaleX, scaleY), затем поворот вокруг (0,0)
 * на rotationDeg и затем сдвиг (translateX, translateY).
 *
 * apply(x, y) → куда отображается координата (x, y) при этом преобразовании.
 */
data class SegmentTransform(
	val rotationDeg: Int,
	val scaleX: Int,
	val scaleY: Int,
	val translateX: Int,
	val translateY: Int
) {

	/** Чисто translation (без rotation/scale). */
	val isPureTranslation: Boolean
		get() = rotationDeg == 0 && scaleX == 1 && scaleY == 1

	fun apply(x: Double, y: Double): Pair<Double, Double> {
		// scale
		val sx = x * scaleX
		val sy = y * scaleY
		// rotate (поддерживаются 90, 180, 270; любое другое значение — без поворота)
		val (rx, ry) = when (rotationDeg) {
			// Counterclockwise quarter turn in y-up axes, for example (2, 1) maps to (-1, 2);
			// negative or over-360 values like -90 or 450 fall to else and are not rotated.
			90 -> Pair(-sy, sx)
			180 -> Pair(-sx, -sy)
			270 -> Pair(sy, -sx)
			else -> Pair(sx, sy)
		}
		// The offset is added last, so scale and rotation never affect it.
		return Pair(rx + translateX, ry + translateY)
	}
}
