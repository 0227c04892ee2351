/*
 * Checks the planner that turns a device config's output layout into drawable placements. It also
 * checks the segment geometry that maps source pixels into the output frame. Configs are built as
 * JSON and decoded with Gson, so the planner sees the same objects it would receive in use.
 * Session screen a is the primary and must get the first placement, or the planner returns no
 * plan.
 */
package com.evvirix.adnavplayer.playback

import com.evvirix.adnavplayer.data.DeviceConfigResponse
import com.evvirix.adnavplayer.data.OutputSegmentDto
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OutputLayoutTest {
    /**
     * Screen a declares a 400×200 canvas and screen b declares none. The session screen is a, and
     * the output frame is 1000×500.
     */
    private fun config(segments: String, screens: String = """{"screen_id":"a","screen":{"width_px":400,"height_px":200}},{"screen_id":"b"}""",
                       frame: String = """"output_width":1000,"output_height":500""") =
        Gson().fromJson("""{"registration_id":"r","tenant_id":"t","screen_id":"a","timezone":"UTC","screens":[$screens],
            "output_layout":{$frame,"segments":[$segments]}}""", DeviceConfigResponse::class.java)

    /**
     * Each segment takes a 100×100 source area by default. Rotation and flip are inserted as raw
     * JSON so tests can supply numbers, strings or null.
     */
    private fun seg(screen: String, x: Int = 0, dst: Int = 0, rotation: String = "0", flip: String = "null", w: Int = 100) =
        """{"screen_id":"$screen","src_x":$x,"src_y":0,"src_w":$w,"src_h":100,"dst_x":$dst,"dst_y":0,"rotation":$rotation,"flip":$flip}"""

    @Test
    fun `invalid and off-frame segments are noted and dropped, the primary comes first or there is no plan`() {
        // The segments in order are: b, rotation 45, a source ending at x 450 on a 400-wide
        // canvas, a destination starting at the frame edge x 1000, unknown screen zz, and a
        // destination at x -50 that still overlaps the frame.
        val plan = OutputLayoutPlanner.plan(config("${seg("b", dst = 500)},${seg("a", rotation = "45")},${seg("a", x = 350)},${seg("a", dst = 1000)},${seg("zz")},${seg("a", dst = -50)}"),
            OutputLimits.ANDROID)!!
        // The primary comes first even though its segment appears after b's.
        assertEquals(listOf("a", "b"), plan.placements.map { it.screenId })
        assertEquals(400 to 200, plan.primary.canvasW to plan.primary.canvasH)
        // Screen b declares no size, so its canvas takes the output frame size.
        assertEquals(1000 to 500, plan.extras.single().canvasW to plan.extras.single().canvasH)
        assertEquals(-50, plan.primary.segment.dstX)
        // Notes count segments from zero. The valid segments #0 and #5 leave no note.
        assertEquals(listOf("segment #1: invalid", "segment #2: src outside canvas", "segment #3: outside output frame", "segment #4: unknown screen"), plan.notes)

        // There is no plan when the primary has no segment, when the session is on another screen,
        // when the frame width is fractional, when the primary is missing from the screens list,
        // or when there is no config.
        assertNull(OutputLayoutPlanner.plan(config(seg("b")), OutputLimits.ANDROID))
        assertNull(OutputLayoutPlanner.plan(config(seg("a")), OutputLimits.ANDROID, sessionScreenId = "other"))
        assertNull(OutputLayoutPlanner.plan(config(seg("a"), frame = """"output_width":1000.5,"output_height":500"""), OutputLimits.ANDROID))
        assertNull(OutputLayoutPlanner.plan(config(seg("a"), screens = """{"screen_id":"b"}"""), OutputLimits.ANDROID))
        assertNull(OutputLayoutPlanner.plan(null, OutputLimits.LITE))
    }

    @Test
    fun `LITE draws only the primary and one segment, ANDROID up to four screens`() {
        val segments = "${seg("a")},${seg("a", dst = 200)},${seg("b", dst = 400)}"
        val lite = OutputLayoutPlanner.plan(config(segments), OutputLimits.LITE)!!
        assertEquals(listOf("a"), lite.placements.map { it.screenId })
        assertEquals(listOf("b"), lite.droppedScreenIds)
        // LITE keeps the primary's first segment and drops b. Its first note reports that 2 of the
        // primary's segments were reduced to 1.
        assertTrue(lite.notes.first().endsWith("2 segments, drawing 1"))
        val android = OutputLayoutPlanner.plan(config(segments), OutputLimits.ANDROID)!!
        assertEquals(setOf("a", "b"), android.activeScreenIds)
        // isActive is false for a null screen id.
        assertTrue(android.isActive("b") && !android.isActive(null))
    }

    @Test
    fun `segments map source points through flip then rotation, and their transform agrees`() {
        // The source area is 100×50 at (10,20), placed at (300,400) and rotated 90°.
        val s = OutputSegment("a", 10, 20, 100, 50, 300, 400, 90, OutputFlip.NONE)
        assertEquals(50 to 100, s.dstW to s.dstH)
        // The point (20,25) is (10,5) relative to the source area. A 90° turn maps it to (height −
        // y, x) = (50 − 5, 10) = (45,10), and the output size is 50×100.
        assertEquals(45.0 to 10.0, s.mapToSegment(20.0, 25.0))
        // Adding the destination origin (300,400) gives (345,410).
        assertEquals(345.0 to 410.0, s.mapToOutput(20.0, 25.0))
        for (rotation in listOf(0, 90, 180, 270)) for (flip in OutputFlip.entries) {
            val seg = s.copy(rotation = rotation, flip = flip, srcX = 0, srcY = 0)
            // Only rotation 0 with no flip counts as a pure translation. For every other
            // combination the transform must reproduce mapToSegment exactly.
            assertEquals(rotation == 0 && flip == OutputFlip.NONE, seg.transform.isPureTranslation)
            for ((x, y) in listOf(0.0 to 0.0, 30.0 to 10.0, 100.0 to 50.0)) {
                assertEquals("$rotation $flip ($x,$y)", seg.mapToSegment(x, y), seg.transform.apply(x, y))
            }
        }
        // The flip text is trimmed before matching. An unknown flip value refuses the whole
        // segment.
        assertEquals(OutputFlip.H, OutputLayoutPlanner.parseSegment(Gson().fromJson(seg("a", flip = "\" H \""), OutputSegmentDto::class.java))!!.flip)
        assertNull(OutputLayoutPlanner.parseSegment(Gson().fromJson(seg("a", flip = "\"x\""), OutputSegmentDto::class.java)))
        assertEquals(-1.0 to 2.0, SegmentTransform(90, 1, 1, 0, 0).apply(2.0, 1.0))
        // An angle of 450 leaves the point unchanged, unlike 90.
        assertEquals(2.0 to 1.0, SegmentTransform(450, 1, 1, 0, 0).apply(2.0, 1.0))
    }
}
