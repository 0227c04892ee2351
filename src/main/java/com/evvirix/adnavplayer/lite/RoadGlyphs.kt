/*
 * Draws turn arrows and point-of-interest pictograms onto an Android Canvas from fixed vector
 * coordinates. The public arrow and icon methods switch on an enum value and call small private
 * helpers. Each helper turns a fraction into pixels as origin plus fraction times s, so one
 * coordinate table fits any glyph size. Every draw goes through the single shared Paint below, and
 * each helper resets the style, color and width it needs just before drawing.
 */
package com.evvirix.adnavplayer.lite

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.evvirix.adnavplayer.playback.RoadDirection
import com.evvirix.adnavplayer.playback.RoadIcon

/**
 * Vector road glyphs. Every coordinate is a fraction of the glyph size `s`,
 * offset from the top-left corner (`x`, `y`).
 */
internal object RoadGlyphs {
    /**
     * Shared by every helper and overwritten on each call, so no helper relies on what an earlier
     * draw left here. The exception is strokeJoin, which only the U_TURN branch and stroke set.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Draws into the square from (x, y) to (x + s, y + s). In STRAIGHT, the head has its tip at
     * 0.06 and uses the default length 0.34, so its base is at 0.40. The shaft stops at 0.36, 0.04
     * inside the head, so the two pieces overlap with no gap. With s = 100, the shaft runs from y
     * 94 to 36 px and the head base is at y 40.
     */
    fun arrow(c: Canvas, dir: RoadDirection, color: Int, x: Float, y: Float, s: Float) {
        when (dir) {
            RoadDirection.STRAIGHT -> { shaft(color, s, c, x, y, 0.5f, 0.94f, 0.5f, 0.36f); head(s, color, c, x, y, 0.5f, 0.06f, 0f, -1f) }
            RoadDirection.LEFT -> { shaft(color, s, c, x, y, 0.94f, 0.5f, 0.36f, 0.5f); head(s, color, c, x, y, 0.06f, 0.5f, -1f, 0f) }
            // Mirrors LEFT. The head tip is at 0.94 with base 0.60, and the shaft ends at 0.64,
            // again 0.04 inside the head.
            RoadDirection.RIGHT -> { shaft(color, s, c, x, y, 0.06f, 0.5f, 0.64f, 0.5f); head(s, color, c, x, y, 0.94f, 0.5f, 1f, 0f) }
            RoadDirection.STRAIGHT_LEFT -> {
                shaft(color, s, c, x, y, 0.64f, 0.96f, 0.64f, 0.32f); head(s, color, c, x, y, 0.64f, 0.04f, 0f, -1f, 0.28f, 0.2f)
                // The branch head's direction (-0.7071, -0.7071) is a unit vector at 45 degrees,
                // which head needs so that len and halfW stay fractions of s. Its base is tip
                // minus u times 0.26, about (0.284, 0.364). The branch shaft ends at (0.27, 0.35),
                // just past that base toward the tip.
                shaft(color, s, c, x, y, 0.64f, 0.72f, 0.27f, 0.35f); head(s, color, c, x, y, 0.1f, 0.18f, -0.7071f, -0.7071f, 0.26f, 0.19f)
            }
            RoadDirection.STRAIGHT_RIGHT -> {
                shaft(color, s, c, x, y, 0.36f, 0.96f, 0.36f, 0.32f); head(s, color, c, x, y, 0.36f, 0.04f, 0f, -1f, 0.28f, 0.2f)
                // Mirror image of STRAIGHT_LEFT about x = 0.5. Every x becomes 1 - x, and the head
                // direction's x flips sign.
                shaft(color, s, c, x, y, 0.36f, 0.72f, 0.73f, 0.35f); head(s, color, c, x, y, 0.9f, 0.18f, 0.7071f, -0.7071f, 0.26f, 0.19f)
            }
            RoadDirection.U_TURN -> {
                val path = Path().apply {
                    moveTo(arrowPx(x, s, 0.72f), arrowPy(y, s, 0.96f)); lineTo(arrowPx(x, s, 0.72f), arrowPy(y, s, 0.4f))
                    // The arc's box has center (0.5, 0.4) and radius 0.22, so its 0-degree start
                    // point is exactly where the right leg ends. With forceMoveTo false, no extra
                    // segment is added. Android angles grow clockwise because y points down, so
                    // the -180 sweep passes over the top (y 0.18) to end at (0.28, 0.4).
                    arcTo(RectF(arrowPx(x, s, 0.28f), arrowPy(y, s, 0.18f), arrowPx(x, s, 0.72f), arrowPy(y, s, 0.62f)), 0f, -180f, false)
                    lineTo(arrowPx(x, s, 0.28f), arrowPy(y, s, 0.64f))
                }
                // BUTT caps keep the stroke ends at the exact path ends, so nothing pokes past the
                // head. ROUND joins smooth the corners where the legs meet the arc.
                p.style = Paint.Style.STROKE; p.color = color; p.strokeWidth = s * 0.15f; p.strokeCap = Paint.Cap.BUTT; p.strokeJoin = Paint.Join.ROUND
                c.drawPath(path, p)
                // The head points down (uy = 1) from its tip at 0.92, so its base sits at 0.60.
                // The left leg of the path ends at 0.64, slightly inside the head, so the two
                // pieces meet with no seam.
                head(s, color, c, x, y, 0.28f, 0.92f, 0f, 1f, 0.32f, 0.22f)
            }
            // NONE draws nothing and leaves the Paint untouched.
            RoadDirection.NONE -> Unit
        }
    }
    /**
     * The icon method also uses arrowPx and arrowPy to build its arc rectangles, not just arrow.
     */
    private fun arrowPx(cx: Float, s: Float, fx: Float) = cx + (fx * s)
    private fun arrowPy(cy: Float, s: Float, fy: Float) = cy + (fy * s)
    private fun shaft(
        color: Int,
        s: Float,
        c: Canvas,
        cx: Float,
        cy: Float,
        fx1: Float,
        fy1: Float,
        fx2: Float,
        fy2: Float,
    ) {
        // With BUTT caps, the line ends exactly at its endpoints. A ROUND cap would push each end
        // out by half the width (0.075 s) and change the overlap with the head.
        p.style = Paint.Style.STROKE; p.color = color; p.strokeWidth = s * 0.15f; p.strokeCap = Paint.Cap.BUTT
        c.drawLine(arrowPx(cx, s, fx1), arrowPy(cy, s, fy1), arrowPx(cx, s, fx2), arrowPy(cy, s, fy2), p)
    }
    /**
     * Draws a filled triangle whose tip is at (tipX, tipY) and which points along (ux, uy). That
     * direction must have length 1, or len and halfW would stretch with it.
     */
    private fun head(
        s: Float,
        color: Int,
        c: Canvas,
        cx: Float,
        cy: Float,
        tipX: Float,
        tipY: Float,
        ux: Float,
        uy: Float,
        len: Float = 0.34f,
        halfW: Float = 0.24f,
    ) {
        val sx = arrowPx(cx, s, tipX)
        val sy = arrowPy(cy, s, tipY)
        // The base center is the tip moved back len along the direction.
        val bx = sx - ux * len * s
        val by = sy - uy * len * s
        val v = Path().apply {
            moveTo(sx, sy)
            // The base corners sit at base ± halfW along the perpendicular (-uy, ux). For STRAIGHT
            // with s = 100: u = (0, -1), tip (50, 6), base (50, 40), corners (74, 40) and (26,
            // 40).
            lineTo(bx - uy * halfW * s, by + ux * halfW * s)
            lineTo(bx + uy * halfW * s, by - ux * halfW * s)
            close()
        }
        p.style = Paint.Style.FILL; p.color = color
        c.drawPath(v, p)
    }

    /**
     * The plate color repaints inner details such as windows, doors and notches over the body
     * already drawn. Each plate piece must therefore come after the shape it cuts into.
     */
    fun icon(c: Canvas, icon: RoadIcon, color: Int, plate: Int, x: Float, y: Float, s: Float) {
        when (icon) {
            RoadIcon.FUEL -> {
                rect(color, c, s, x, y, 0.16f, 0.12f, 0.44f, 0.8f, 0.06f)
                rect(color, c, s, x, y, 0.24f, 0.2f, 0.28f, 0.2f, 0.03f, plate)
                rect(color, c, s, x, y, 0.10f, 0.86f, 0.56f, 0.08f)
                line(color, s, c, x, y, 0.60f, 0.34f, 0.80f, 0.42f, 0.07f)
                line(color, s, c, x, y, 0.80f, 0.42f, 0.80f, 0.78f, 0.07f)
                line(color, s, c, x, y, 0.80f, 0.78f, 0.68f, 0.78f, 0.07f)
            }
            RoadIcon.MUSEUM -> {
                // The poly is the pediment triangle. The four columns start at 0.15, 0.35, 0.55
                // and 0.75, each 0.10 wide, so the last ends at 0.85, inside the base, which spans
                // 0.10 to 0.90.
                poly(color, c, x, s, y, 0.06f, 0.34f, 0.50f, 0.08f, 0.94f, 0.34f)
                rect(color, c, s, x, y, 0.10f, 0.84f, 0.80f, 0.10f)
                for (i in 0 until 4) rect(color, c, s, x, y, i * 0.20f + 0.15f, 0.38f, 0.10f, 0.44f)
            }
            RoadIcon.HOSPITAL -> {
                rect(color, c, s, x, y, 0.18f, 0.10f, 0.16f, 0.80f)
                rect(color, c, s, x, y, 0.66f, 0.10f, 0.16f, 0.80f)
                rect(color, c, s, x, y, 0.30f, 0.42f, 0.40f, 0.16f)
            }
            RoadIcon.PHARMACY -> { rect(color, c, s, x, y, 0.38f, 0.10f, 0.24f, 0.80f, 0.04f); rect(color, c, s, x, y, 0.10f, 0.38f, 0.80f, 0.24f, 0.04f) }
            RoadIcon.PARKING -> {
                val path = Path().apply {
                    moveTo(x + (0.30f * s), y + (0.92f * s)); lineTo(x + (0.30f * s), y + (0.10f * s))
                    lineTo(x + (0.52f * s), y + (0.10f * s))
                    // The arc box has center (0.55, 0.33) and radius 0.23. It starts at the top
                    // (-90) and sweeps 180 clockwise to the bottom (0.55, 0.56). forceMoveTo false
                    // joins it to the short top bar at 0.52 with a straight segment.
                    arcTo(RectF(arrowPx(x, s, 0.32f), arrowPy(y, s, 0.10f), arrowPx(x, s, 0.78f), arrowPy(y, s, 0.56f)), -90f, 180f, false)
                    lineTo(x + (0.30f * s), y + (0.56f * s))
                }
                stroke(color, s, c, path, 0.15f)
            }
            RoadIcon.FOOD -> {
                line(color, s, c, x, y, 0.30f, 0.10f, 0.30f, 0.90f, 0.08f)
                line(color, s, c, x, y, 0.18f, 0.10f, 0.18f, 0.36f, 0.06f)
                line(color, s, c, x, y, 0.42f, 0.10f, 0.42f, 0.36f, 0.06f)
                line(color, s, c, x, y, 0.18f, 0.36f, 0.42f, 0.36f, 0.06f)
                poly(color, c, x, s, y, 0.66f, 0.08f, 0.82f, 0.18f, 0.82f, 0.54f, 0.70f, 0.54f, 0.70f, 0.90f, 0.62f, 0.90f, 0.62f, 0.12f)
            }
            RoadIcon.HOTEL -> {
                rect(color, c, s, x, y, 0.08f, 0.20f, 0.08f, 0.72f)
                rect(color, c, s, x, y, 0.08f, 0.60f, 0.84f, 0.14f)
                rect(color, c, s, x, y, 0.84f, 0.60f, 0.08f, 0.32f)
                // fill returns the shared Paint already set to FILL and this color, so it can be
                // passed straight into drawCircle.
                c.drawCircle(x + (0.30f * s), y + (0.48f * s), 0.09f * s, fill(color))
                rect(color, c, s, x, y, 0.44f, 0.40f, 0.48f, 0.16f, 0.06f)
            }
            RoadIcon.SHOP -> {
                rect(color, c, s, x, y, 0.14f, 0.32f, 0.72f, 0.60f, 0.06f)
                // addArc starts its own contour, so the handle is not joined to anything. The
                // sweep from 180 through 360 is the upper half of the circle.
                val path = Path().apply { addArc(RectF(arrowPx(x, s, 0.32f), arrowPy(y, s, 0.08f), arrowPx(x, s, 0.68f), arrowPy(y, s, 0.48f)), 180f, 180f) }
                stroke(color, s, c, path, 0.07f)
            }
            RoadIcon.MALL -> {
                line(color, s, c, x, y, 0.06f, 0.14f, 0.20f, 0.14f, 0.07f)
                poly(color, c, x, s, y, 0.20f, 0.24f, 0.92f, 0.24f, 0.82f, 0.62f, 0.30f, 0.62f)
                line(color, s, c, x, y, 0.20f, 0.14f, 0.32f, 0.72f, 0.07f)
                line(color, s, c, x, y, 0.32f, 0.72f, 0.84f, 0.72f, 0.07f)
                c.drawCircle(x + (0.38f * s), y + (0.86f * s), 0.07f * s, fill(color))
                c.drawCircle(x + (0.78f * s), y + (0.86f * s), 0.07f * s, fill(color))
            }
            RoadIcon.BANK -> {
                poly(color, c, x, s, y, 0.06f, 0.30f, 0.50f, 0.08f, 0.94f, 0.30f)
                rect(color, c, s, x, y, 0.08f, 0.82f, 0.84f, 0.10f)
                // The three columns sit at 0.20, 0.45 and 0.70, each 0.11 wide.
                for (i in 0 until 3) rect(color, c, s, x, y, i * 0.25f + 0.20f, 0.36f, 0.11f, 0.42f)
            }
            RoadIcon.SCHOOL -> {
                poly(color, c, x, s, y, 0.50f, 0.22f, 0.92f, 0.12f, 0.92f, 0.78f, 0.50f, 0.88f)
                poly(color, c, x, s, y, 0.08f, 0.12f, 0.46f, 0.22f, 0.46f, 0.88f, 0.08f, 0.78f)
            }
            RoadIcon.MOSQUE -> {
                rect(color, c, s, x, y, 0.14f, 0.56f, 0.56f, 0.36f)
                rect(color, c, s, x, y, 0.34f, 0.70f, 0.16f, 0.22f, 0.08f, plate)
                // drawArc is called directly with useCenter true to fill a half disc. Its center
                // is (0.42, 0.56) with radius 0.24, so the dome sits exactly on the top edge of
                // the base rect. The door cut drawn before it starts at 0.70, below the dome, so
                // the dome does not cover it.
                p.style = Paint.Style.FILL; p.color = color
                c.drawArc(RectF(arrowPx(x, s, 0.18f), arrowPy(y, s, 0.28f), arrowPx(x, s, 0.66f), arrowPy(y, s, 0.84f)), 180f, 180f, true, p)
                rect(color, c, s, x, y, 0.76f, 0.24f, 0.12f, 0.68f)
                poly(color, c, x, s, y, 0.82f, 0.06f, 0.88f, 0.24f, 0.76f, 0.24f)
            }
            RoadIcon.PARK -> { c.drawCircle(x + (0.5f * s), y + (0.38f * s), 0.30f * s, fill(color)); rect(color, c, s, x, y, 0.44f, 0.58f, 0.12f, 0.34f) }
            RoadIcon.AIRPORT -> {
                // There are 36 values, forming 18 vertices that trace the plane outline. It is
                // mirrored about x = 0.5.
                val points = listOf(0.5f, 0.04f, 0.56f, 0.12f, 0.56f, 0.38f, 0.94f, 0.58f, 0.94f, 0.66f, 0.56f, 0.54f, 0.56f, 0.78f, 0.68f, 0.88f, 0.68f, 0.94f, 0.5f, 0.88f, 0.32f, 0.94f, 0.32f, 0.88f, 0.44f, 0.78f, 0.44f, 0.54f, 0.06f, 0.66f, 0.06f, 0.58f, 0.44f, 0.38f, 0.44f, 0.12f)
                // The spread operator passes the array as poly's vararg pairs.
                poly(color, c, x, s, y, *points.toFloatArray())
            }
            RoadIcon.BUS -> {
                rect(color, c, s, x, y, 0.12f, 0.08f, 0.76f, 0.74f, 0.10f)
                rect(color, c, s, x, y, 0.20f, 0.18f, 0.60f, 0.30f, 0.04f, plate)
                // The lights are filled in the plate color over the body.
                c.drawCircle(x + (0.28f * s), y + (0.66f * s), 0.05f * s, fill(plate))
                c.drawCircle(x + (0.72f * s), y + (0.66f * s), 0.05f * s, fill(plate))
                rect(color, c, s, x, y, 0.20f, 0.84f, 0.14f, 0.10f, 0.03f)
                rect(color, c, s, x, y, 0.66f, 0.84f, 0.14f, 0.10f, 0.03f)
            }
            RoadIcon.TRAIN -> {
                rect(color, c, s, x, y, 0.20f, 0.06f, 0.60f, 0.68f, 0.14f)
                rect(color, c, s, x, y, 0.30f, 0.16f, 0.40f, 0.24f, 0.04f, plate)
                c.drawCircle(x + (0.34f * s), y + (0.58f * s), 0.05f * s, fill(plate))
                c.drawCircle(x + (0.66f * s), y + (0.58f * s), 0.05f * s, fill(plate))
                line(color, s, c, x, y, 0.30f, 0.78f, 0.18f, 0.94f, 0.07f)
                line(color, s, c, x, y, 0.70f, 0.78f, 0.82f, 0.94f, 0.07f)
            }
            // The plate rect is drawn last, so it cuts a notch into the top of the circle.
            RoadIcon.REPAIR -> { line(color, s, c, x, y, 0.22f, 0.78f, 0.62f, 0.38f, 0.14f); c.drawCircle(x + (0.70f * s), y + (0.30f * s), 0.20f * s, fill(color)); rect(color, c, s, x, y, 0.68f, 0.06f, 0.14f, 0.24f, 0.03f, plate) }
            RoadIcon.WARNING -> {
                val path = Path().apply { moveTo(x + (0.5f * s), y + (0.08f * s)); lineTo(x + (0.94f * s), y + (0.88f * s)); lineTo(x + (0.06f * s), y + (0.88f * s)); close() }
                // Outlined rather than filled. stroke's ROUND join softens the three corners.
                stroke(color, s, c, path, 0.09f)
                line(color, s, c, x, y, 0.5f, 0.38f, 0.5f, 0.60f, 0.09f)
                c.drawCircle(x + (0.5f * s), y + (0.74f * s), 0.055f * s, fill(color))
            }
            RoadIcon.INFO -> { c.drawCircle(x + (0.5f * s), y + (0.18f * s), 0.09f * s, fill(color)); rect(color, c, s, x, y, 0.4f, 0.36f, 0.20f, 0.56f, 0.04f) }
            RoadIcon.TOILET -> {
                // Left figure: head, body, legs
                c.drawCircle(x + (0.27f * s), y + (0.16f * s), 0.08f * s, fill(color))
                rect(color, c, s, x, y, 0.17f, 0.30f, 0.20f, 0.36f, 0.04f)   // body
                rect(color, c, s, x, y, 0.19f, 0.62f, 0.07f, 0.30f)          // left leg
                rect(color, c, s, x, y, 0.28f, 0.62f, 0.07f, 0.30f)          // right leg
                // Right figure: head, dress, legs
                line(color, s, c, x, y, 0.50f, 0.08f, 0.50f, 0.92f, 0.03f)   // vertical divider
                c.drawCircle(x + (0.73f * s), y + (0.16f * s), 0.08f * s, fill(color))  // head
                poly(color, c, x, s, y, 0.73f, 0.28f, 0.88f, 0.66f, 0.58f, 0.66f)    // dress triangle
                rect(color, c, s, x, y, 0.66f, 0.64f, 0.06f, 0.28f)          // left leg
                rect(color, c, s, x, y, 0.75f, 0.64f, 0.06f, 0.28f)          // right leg
            }
            RoadIcon.WIFI -> {
                for (i in 0 until 3) {
                    // The three rings have radii 0.18, 0.35 and 0.52, all centered at (0.5, 0.82).
                    // Each 90-degree arc from 225 is the upper quarter. The outer ring reaches up
                    // to y 0.30.
                    val radius = (0.18f + (i * 0.17f))
                    val path = Path().apply { addArc(RectF(arrowPx(x, s, 0.50f - radius), arrowPy(y, s, 0.82f - radius), arrowPx(x, s, 0.50f + radius), arrowPy(y, s, 0.82f + radius)), 225f, 90f) }
                    stroke(color, s, c, path, 0.08f)
                }
                c.drawCircle(x + (0.5f * s), y + (0.82f * s), 0.07f * s, fill(color))
            }
        }
    }
    /**
     * Only style and color change; stroke width and cap keep their last values, which FILL
     * ignores.
     */
    private fun fill(color: Int): Paint { p.style = Paint.Style.FILL; p.color = color; return p }
    /**
     * The width w is a fraction of s. ROUND caps and joins give the open arcs and paths soft ends.
     */
    private fun stroke(
        color: Int,
        s: Float,
        c: Canvas,
        path: Path,
        w: Float,
    ) { p.style = Paint.Style.STROKE; p.color = color; p.strokeWidth = w * s; p.strokeCap = Paint.Cap.ROUND; p.strokeJoin = Paint.Join.ROUND; c.drawPath(path, p) }
    /**
     * The argument order here is (cx, s, cy), unlike the other helpers. pt holds x, y pairs. An
     * empty or odd-length pt throws an index error when the missing value is read.
     */
    private fun poly(
        color: Int,
        c: Canvas,
        cx: Float,
        s: Float,
        cy: Float,
        vararg pt: Float,
    ) {
        // close() adds the edge from the last vertex back to the first.
        val path = Path().apply { moveTo(cx + (pt[0] * s), cy + (pt[1] * s)); for (i in 2 until pt.size step 2) lineTo(cx + (pt[i] * s), cy + (pt[i + 1] * s)); close() }
        fill(color); c.drawPath(path, p)
    }
    /**
     * A ROUND cap extends each end by w * s / 2 beyond (x1, y1) and (x2, y2).
     */
    private fun line(
        color: Int,
        s: Float,
        c: Canvas,
        cx: Float,
        cy: Float,
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float,
        w: Float,
    ) { p.style = Paint.Style.STROKE; p.color = color; p.strokeWidth = w * s; p.strokeCap = Paint.Cap.ROUND; c.drawLine(cx + (x1 * s), cy + (y1 * s), cx + (x2 * s), cy + (y2 * s), p) }
    /**
     * x, y, w and h are fractions of s from the origin. The corner radius is rad * s, so rad 0
     * gives square corners. The plate argument replaces the fill color and defaults to color,
     * which lets the same call draw either a body or a cut-out.
     */
    private fun rect(
        color: Int,
        c: Canvas,
        s: Float,
        cx: Float,
        cy: Float,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        rad: Float = 0f,
        plate: Int = color,
    ) { fill(plate); val rc = RectF(cx + (x * s), cy + (y * s), cx + ((x + w) * s), cy + ((y + h) * s)); c.drawRoundRect(rc, rad * s, rad * s, p) }
}
