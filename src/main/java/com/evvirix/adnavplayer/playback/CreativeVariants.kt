package com.evvirix.adnavplayer.playback

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Calendar
import java.util.Locale

/**
 * Parser + picker for a playlist item's `content_versions[]`: each variant carries a
 * `content_version_id` and an optional `condition` on weather, hours and days of the week.
 */
object CreativeVariants {

    const val MAX_VARIANTS = 5

    /** Malformed entries are skipped rather than treated as fatal; at most [MAX_VARIANTS] are kept. */
    fun parse(element: JsonElement?): List<CreativeVariant> {
        if (element == null || !element.isJsonArray) return emptyList()
        val out = mutableListOf<CreativeVariant>()
        for (item in element.asJsonArray) {
            val v = parseVariant(item) ?: continue
            out.add(v)
        }
        // Entries are filtered before truncation, so a malformed entry does not use up one of the
        // kept slots.
        return out.take(MAX_VARIANTS)
    }

    /** All `content_version_id` values regardless of local-file availability. */
    fun versionIds(element: JsonElement?): List<String> = parse(element).map { it.contentVersionId }

    /**
     * First variant in list order whose condition matches right now, among variants that actually
     * have a local file. `weatherTags` is null when weather is unknown; a variant with a
     * `condition.weather` then never matches, only variants without a weather constraint do.
     */
    fun choose(
        variants: List<CreativeVariant>,
        weatherTags: Set<String>?,
        nowMs: Long,
        timezone: String?,
    ): CreativeVariant? {
        if (variants.isEmpty()) return null
        val zone = BrightnessSchedule.zone(timezone)
        val cal = Calendar.getInstance(zone, Locale.US)
        cal.timeInMillis = nowMs
        val minuteOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        // Calendar.DAY_OF_WEEK is 1=Sunday..7=Saturday; our schema is 1=Monday..7=Sunday.
        val dayOfWeek = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1

        return variants.firstOrNull { v ->
            if (v.localPath.isNullOrEmpty()) return@firstOrNull false
            val c = v.condition
            // A weather condition matches when any one of its tags is present; tags were
            // lowercased at parse time.
            val weatherOk = c.weather == null || (weatherTags != null && c.weather.any { it in weatherTags })
            val fromMin = c.fromMin
            val toMin = c.toMin
            val hoursOk = fromMin == null || toMin == null || inWindow(minuteOfDay, fromMin, toMin)
            val daysOk = c.days == null || dayOfWeek in c.days
            weatherOk && hoursOk && daysOk
        }
    }

    private fun str(obj: JsonObject, key: String): String? =
        obj.get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

    /** Half-open window [from, to) in minutes of the day, wrapping past midnight when `from >= to`. */
    fun inWindow(minute: Int, from: Int, to: Int): Boolean =
        if (from < to) minute in from until to
        else minute >= from || minute < to

    private fun parseVariant(el: JsonElement): CreativeVariant? {
        if (!el.isJsonObject) return null
        val obj = el.asJsonObject
        val id = str(obj, "content_version_id")?.trim().orEmpty()
        if (id.isEmpty()) return null
        val cond = obj.get("condition")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val weather = parseWeather(cond.get("weather"))
        val hours = cond.get("hours")?.takeIf { it.isJsonObject }?.asJsonObject
        val fromMin = BrightnessSchedule.minutes(hours?.let { str(it, "from") })
        val toMin = BrightnessSchedule.minutes(hours?.let { str(it, "to") })
        val days = parseDays(cond.get("days"))
        return CreativeVariant(
            contentVersionId = id,
            condition = VariantCondition(
                weather = weather,
                fromMin = if (fromMin != null && toMin != null && fromMin != toMin) fromMin else null,
                toMin = if (fromMin != null && toMin != null && fromMin != toMin) toMin else null,
                days = days,
            ),
        )
    }

    private fun parseWeather(el: JsonElement?): Set<String>? {
        if (el == null || !el.isJsonArray) return null
        val list = el.asJsonArray.mapNotNull {
            if (it.isJsonPrimitive && it.asJsonPrimitive.isString) it.asString.trim().lowercase(Locale.ROOT) else null
        }.filter { it.isNotEmpty() }.toSet()
        // An array with no usable tags becomes null, meaning no weather constraint rather than one
        // that never matches.
        return list.ifEmpty { null }
    }

    private fun parseDays(el: JsonElement?): Set<Int>? {
        if (el == null || !el.isJsonArray) return null
        val list = el.asJsonArray.mapNotNull {
            if (it.isJsonPrimitive && it.asJsonPrimitive.isNumber) it.asInt else null
        }.filter { it in 1..7 }.toSet()
        return list.ifEmpty { null }
    }
}
