/*
 * Turns a layout JSON string or Gson tree into a ContentLayout. parseJson hands off to parse,
 * which rejects the whole layout unless the version and the video rect pass, then walks the widget
 * array. parseWidget reads each element's shared id, rect, z and colors, then switches on kind to
 * build one LayoutWidget subtype, or returns null to drop that element. The str, num and bool
 * helpers return null unless the field has exactly that JSON primitive type, so a wrongly typed
 * field acts like a missing one. parse applies the per-kind caps and id uniqueness to each parsed
 * widget and sorts the survivors by z.
 */
package com.evvirix.adnavplayer.playback

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

/**
 * Strict parser for content_layout v1. A malformed layout (top-level shape, version, video rect)
 * fails safe -> returns null. Invalid or unknown widgets are dropped; supported widgets each carry
 * rect + z + colors. Urls accept https only.
 */
internal object ContentLayoutParser {
    /**
     * parse compares this as a Double, so 1 and 1.0 both match, while the string "1" fails because
     * num only reads JSON numbers.
     */
    const val SUPPORTED_VERSION = 1
    const val MIN_SIZE = 0.05f
    const val Z_MIN = 1
    const val Z_MAX = 10
    const val DEFAULT_BACKGROUND = 0xFF000000.toInt()
    const val DEFAULT_TEXT = 0xFFFFFFFF.toInt()
    const val DEFAULT_WIDGET_BG = 0xB3000000.toInt() // translucent black over the video
    const val MAX_WIDGETS = 8
    const val MAX_STREAMS = 1
    const val MAX_WEB = 1
    const val MAX_IMAGES = 4
    const val MAX_ID_LENGTH = 32
    const val MAX_URL = 500
    const val MAX_TICKER_TEXT = 200
    const val MAX_SHORT_TEXT = 60
    const val MAX_ROAD_ROWS = 3
    const val MAX_ROAD_TEXT = 40
    const val MAX_BOARD_COLUMNS = 4
    const val MAX_BOARD_ROWS = 12
    const val MAX_BOARD_HEADER = 20
    const val MAX_BOARD_CELL = 40
    /**
     * Tolerance for float rounding in parseRect; for example x=0.6, w=0.4004 passes because 1.0004
     * ≤ 1 + EPS.
     */
    private const val EPS = 0.0005f

    /**
     * Blank input returns null before Gson is called; any exception from Gson or from parse also
     * ends as null.
     */
    fun parseJson(json: String?): ContentLayout? {
        if (json.isNullOrBlank()) return null
        return try {
            parse(JsonParser.parseString(json))
        } catch (e: Exception) {
            null
        }
    }

    fun parse(el: JsonElement?): ContentLayout? {
        if (el == null || !el.isJsonObject) return null
        val o = el.asJsonObject
        // A missing or non-numeric version makes num return null, which never equals 1.0, so the
        // layout is rejected.
        if (num(o, "version") != SUPPORTED_VERSION.toDouble()) return null
        val video = parseRect(o["video"]) ?: return null
        val background = parseColor(str(o, "background")) ?: DEFAULT_BACKGROUND
        // Stays null when absent or not one of the two values; no default orientation is chosen
        // here.
        val orientation = str(o, "orientation")?.trim()?.lowercase()?.takeIf { it == "landscape" || it == "portrait" }
        val widgets = mutableListOf<LayoutWidget>()
        var webCount = 0
        var streamCount = 0
        var imgCount = 0
        val ids = mutableSetOf<String>() // duplicate widget ids are rejected
        // A missing or non-array widgets field yields a valid layout with no widgets. The loop
        // variable shadows the parameter el.
        for (el in o["widgets"]?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()) {
            // The cap counts accepted widgets only, so invalid or skipped entries do not use up
            // any of the 8 slots.
            if (widgets.size >= MAX_WIDGETS) break
            val widget = parseWidget(el) ?: continue
            // Kind caps are checked before ids.add, so a widget dropped by a cap does not claim
            // its id for later entries.
            if (widget is LayoutWidget.Image && imgCount >= MAX_IMAGES) continue
            if (widget is LayoutWidget.Web && webCount >= MAX_WEB) continue
            if (widget is LayoutWidget.Stream && streamCount >= MAX_STREAMS) continue
            // The first widget with a given id wins; later duplicates are skipped.
            if (!ids.add(widget.id)) continue
            if (widget is LayoutWidget.Image) imgCount++
            if (widget is LayoutWidget.Web) webCount++
            if (widget is LayoutWidget.Stream) streamCount++
            widgets += widget
        }
        // sortedBy is stable, so widgets with equal z keep their document order.
        return ContentLayout(orientation, video, background, widgets.sortedBy { it.z })
    }

    private fun parseWidget(el: JsonElement?): LayoutWidget? {
        if (el == null || !el.isJsonObject) return null
        val o = el.asJsonObject
        // The length limit applies to the raw string, which is not trimmed.
        val id = str(o, "id")?.takeIf { it.isNotEmpty() && it.length <= MAX_ID_LENGTH } ?: return null
        val rect = parseRect(o["rect"]) ?: return null
        // toInt truncates and the result is then clamped; for example 0.9 becomes 0 and then 1, 25
        // becomes 10, and a missing z becomes 1.
        val z = (num(o, "z")?.toInt() ?: Z_MIN).coerceIn(Z_MIN, Z_MAX)
        // A missing config acts as an empty object, so kinds whose config fields are all optional
        // still parse.
        val cfg = o["config"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val text = parseColor(str(cfg, "text_color")) ?: DEFAULT_TEXT
        val bg = parseColor(str(cfg, "bg_color")) ?: DEFAULT_WIDGET_BG
        // kind is matched after trim and lowercase. Inside the branches, `?: return null` drops
        // the whole widget when a required field fails. A web url must also yield a host
        // containing a dot. refresh_min is clamped to 0..1440 and zoom to 50..200, so a zoom of
        // 300 becomes 200.
        return when (str(o, "kind")?.trim()?.lowercase()) {
            "clock" -> LayoutWidget.Clock(id, rect, z, text, bg, parseClockFormat(str(cfg, "format")))
            "ticker" -> LayoutWidget.Ticker(id, rect, z, text, bg,
                sanitizeText(str(cfg, "text")) ?: return null, TickerSpeed.parse(str(cfg, "speed")))
            "countdown" -> {
                // A countdown without a parsable target_at is dropped. title and done_text may be
                // null.
                val target = IsoInstant.parseEpochMs(str(cfg, "target_at")) ?: return null
                LayoutWidget.Countdown(id, rect, z, text, bg, target,
                    sanitizeText(str(cfg, "title"), MAX_SHORT_TEXT),
                    sanitizeText(str(cfg, "done_text"), MAX_SHORT_TEXT))
            }
            "web" -> LayoutWidget.Web(id, rect, z, text, bg, httpsUrl(str(cfg, "url")) ?: return null,
                hostOf(httpsUrl(str(cfg, "url")) ?: return null) ?: return null,
                (num(cfg, "refresh_min")?.toInt() ?: 0).coerceIn(0, 1440),
                (num(cfg, "zoom")?.toInt() ?: 100).coerceIn(50, 200))
            "stream" -> LayoutWidget.Stream(id, rect, z, text, bg,
                httpsUrl(str(cfg, "url")) ?: return null, bool(cfg, "muted") ?: true)
            "image" -> LayoutWidget.Image(
                id, rect, z,
                str(cfg, "content_version_id")?.trim()?.takeIf { it.isNotEmpty() } ?: return null,
                str(cfg, "asset_id")?.trim()?.takeIf { it.isNotEmpty() },
                ImageFit.parse(str(cfg, "fit")),
            )
            "news" -> LayoutWidget.News(id, rect, z, text, bg,
                str(cfg, "source_id")?.trim()?.takeIf { it.isNotEmpty() } ?: return null,
                TickerSpeed.parse(str(cfg, "speed")))
            "weather" -> LayoutWidget.Weather(id, rect, z, text, bg,
                WeatherMode.parse(str(cfg, "mode")),
                bool(cfg, "show_city") ?: false)
            "currency" -> {
                // only supported codes survive, de-duplicated and capped
                val codes = cfg["codes"]?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { e ->
                    (e as? JsonPrimitive)?.takeIf { it.isString }?.asString?.trim()?.uppercase()
                }?.filter { it in SUPPORTED_CURRENCY_CODES }?.distinct()?.take(4)
                // Non-string entries are skipped, then unsupported codes are removed, duplicates
                // merged and at most 4 kept; for example ["usd","USD"," usd "] collapses to one
                // "USD" if USD is supported.
                if (codes.isNullOrEmpty()) return null
                // show_change defaults to true when absent or not a boolean.
                LayoutWidget.Currency(id, rect, z, text, bg, codes, bool(cfg, "show_change") ?: true)
            }
            "qr" -> LayoutWidget.Qr(id, rect, z, text, bg,
                httpsUrl(str(cfg, "tracking_url")) ?: httpsUrl(str(cfg, "url")) ?: return null,
                sanitizeText(str(cfg, "caption"), MAX_SHORT_TEXT),
                parseColor(str(cfg, "fg_color")) ?: 0xFF000000.toInt(),  // defaults: black on white
                parseColor(str(cfg, "bg_color")) ?: 0xFFFFFFFF.toInt())
            "road_sign" -> {
                val theme = RoadSignTheme.parse(str(cfg, "theme"))
                // Invalid rows are removed before take, so the cap of 3 applies to valid rows
                // only.
                val rows = cfg["rows"]?.takeIf { it.isJsonArray }?.asJsonArray
                    ?.mapNotNull { parseRoadRow(it) }?.take(MAX_ROAD_ROWS) ?: emptyList()
                if (rows.isEmpty()) return null // no rows -> widget dropped
                LayoutWidget.RoadSign(id, rect, z, text, bg, theme, rows)
            }
            "board" -> {
                // Fixed text grid: cells are text only, wide rows truncated and short rows padded
                // to the column count.
                val columns = cfg["columns"]?.takeIf { it.isJsonArray }?.asJsonArray
                    ?.map { cellText(it, MAX_BOARD_HEADER) }?.take(MAX_BOARD_COLUMNS) ?: emptyList()
                // Non-primitive header cells become "" instead of being dropped, so empty header
                // names can appear.
                if (columns.isEmpty()) return null
                val rows = cfg["rows"]?.takeIf { it.isJsonArray }?.asJsonArray
                    ?.mapNotNull { row -> if (row.isJsonArray)
                        // Each row is cut or padded to the header count; with 3 columns, ["a"]
                        // becomes ["a","",""]. Non-array rows are skipped, while an empty array
                        // becomes an all-empty row that still counts.
                        row.asJsonArray.map { cellText(it, MAX_BOARD_CELL) }.take(columns.size)
                            .let { it + List(columns.size - it.size) { "" } } else null }
                    ?.take(MAX_BOARD_ROWS) ?: emptyList()
                // A board with no usable rows is dropped.
                if (rows.isEmpty()) return null
                LayoutWidget.Board(id, rect, z, text, bg, sanitizeText(str(cfg, "title"), MAX_SHORT_TEXT), columns, rows)
            }
            else -> null // unsupported kind dropped
        }
    }

    /**
     * A row without usable text is dropped. distance_m is truncated, so 12.7 becomes 12, and it
     * becomes null outside 0..99999.
     */
    private fun parseRoadRow(el: JsonElement): RoadSignRow? {
        if (!el.isJsonObject) return null
        val o = el.asJsonObject
        val text = sanitizeText(str(o, "text"), MAX_ROAD_TEXT) ?: return null
        val distance = num(o, "distance_m")?.toInt()?.takeIf { it in 0..99999 }
        return RoadSignRow(RoadDirection.parse(str(o, "direction")), RoadIcon.parse(str(o, "icon")), text, distance)
    }

    /** Primitive string/number/bool -> text, sanitized+truncated; anything else -> "". */
    private fun cellText(el: JsonElement, max: Int): String {
        // JSON null, objects and arrays all give "", which keeps the grid shape intact.
        if (!el.isJsonPrimitive) return ""
        val p = el.asJsonPrimitive
        // Numbers and booleans use their JSON text, such as 3 or true.
        return sanitizeText(if (p.isString) p.asString else p.toString(), max) ?: ""
    }

    /** Non-empty, bounded, no whitespace or control chars, https only. */
    fun httpsUrl(raw: String?): String? {
        val trimmed = raw?.trim()?.takeIf { it.length in 9..MAX_URL } ?: return null
        // The scheme check ignores case, and the URL is returned unchanged, not lowercased.
        if (!trimmed.startsWith("https://", ignoreCase = true)) return null
        if (trimmed.any { it.isWhitespace() || it.isISOControl() }) return null
        return trimmed
    }

    fun hostOf(url: String): String? = url.substringAfter("://", "").substringBefore('/')
        .substringBefore('?').substringBefore('#').substringAfterLast('@')
        .substringBefore(':').lowercase().takeIf { it.isNotEmpty() && it.contains('.') }

    /**
     * null and any unrecognized value fall back to TIME_DATE.
     */
    fun parseClockFormat(raw: String?): ClockFormat = when (raw?.trim()?.lowercase()) {
        "time" -> ClockFormat.TIME
        "date" -> ClockFormat.DATE
        else -> ClockFormat.TIME_DATE
    }

    fun parseRect(el: JsonElement?): FractionRect? {
        if (el == null || !el.isJsonObject) return null
        val o = el.asJsonObject
        val x = num(o, "x") ?: return null
        val y = num(o, "y") ?: return null
        val w = num(o, "w") ?: return null
        val h = num(o, "h") ?: return null
        if (listOf(x, y, w, h).any { !it.isFinite() }) return null
        // Width and height must reach about MIN_SIZE; w=0.0496 passes because 0.0496 ≥ 0.0495,
        // while 0.049 fails.
        if (x < -EPS || y < -EPS || w < MIN_SIZE - EPS || h < MIN_SIZE - EPS) return null
        if (x + w > 1f + EPS || y + h > 1f + EPS) return null
        return FractionRect(x.toFloat(), y.toFloat(), w.toFloat(), h.toFloat())
    }

    /**
     * Accepts #RRGGBB or #RRGGBBAA with alpha last, and returns an ARGB Int with alpha in the top
     * byte.
     */
    fun parseColor(raw: String?): Int? {
        val s = raw?.trim() ?: return null
        if (!s.startsWith("#")) return null
        val hex = s.substring(1)
        if (hex.length != 6 && hex.length != 8) return null
        // Explicit hex check, so toLong(16) below cannot see a sign or other characters.
        if (!hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
        val rgb = hex.substring(0, 6).toLong(16)
        val alpha = if (hex.length == 8) hex.substring(6, 8).toLong(16) else 0xFFL
        // For example "#11223380" gives 0x80112233, and 6-digit input gets alpha 0xFF. toInt keeps
        // the low 32 bits, so alpha ≥ 0x80 yields a negative Int.
        return ((alpha shl 24) or rgb).toInt()
    }

    /**
     * Control characters become spaces so that neighbouring words stay apart. The text is trimmed,
     * cut to max, then trimmed again because the cut may end on a space. Blank or null input
     * returns null.
     */
    fun sanitizeText(raw: String?, max: Int = MAX_TICKER_TEXT): String? {
        val cleaned = raw?.map { if (it.isISOControl()) ' ' else it }?.joinToString("")?.trim()
        return cleaned.orEmpty().take(max).trim().takeIf { it.isNotEmpty() }
    }

    /**
     * Numbers and booleans return null here instead of being converted to text.
     */
    private fun str(o: JsonObject, name: String): String? {
        val v = o[name]
        return if (v != null && v.isJsonPrimitive && v.asJsonPrimitive.isString) v.asJsonPrimitive.asString else null
    }

    private fun bool(o: JsonObject, name: String): Boolean? {
        val v = o[name]
        return if (v != null && v.isJsonPrimitive && v.asJsonPrimitive.isBoolean) v.asJsonPrimitive.asBoolean else null
    }

    /**
     * Reads number primitives only, so "5" as a string returns null.
     */
    private fun num(o: JsonObject, name: String): Double? {
        val v = o[name]
        return if (v != null && v.isJsonPrimitive && v.asJsonPrimitive.isNumber) v.asJsonPrimitive.asDouble else null
    }
}
