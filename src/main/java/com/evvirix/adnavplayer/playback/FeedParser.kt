/*
 * Turns feed JSON text into a FeedSnapshot and accepts either a bare object or one wrapped under
 * "data". Text goes through parse(String) into parse(JsonElement), which reads the top-level
 * fields and hands each section to its own parser inside safe. An exception in one section then
 * nulls only that section. Section parsers read values only through the obj/arr/str/num getters
 * and skip array items that lack required fields. A section with nothing usable becomes null, or
 * an empty map for news.
 */
package com.evvirix.adnavplayer.playback

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** Разбирает JSON фида в [FeedSnapshot]. Любой узел может оказаться не тем
 *  типом; неизвестные поля молча игнорируются, сбои отдельной секции не валят
 *  остальные. */
object FeedParser {

    /**
     * Null, blank or malformed text gives null instead of throwing. fetchedAtMs is stored as
     * given.
     */
    fun parse(json: String?, fetchedAtMs: Long): FeedSnapshot? {
        if (json.isNullOrBlank()) return null
        return try {
            parse(JsonParser.parseString(json), fetchedAtMs)
        } catch (_: Exception) {
            null
        }
    }

    fun parse(element: JsonElement?, fetchedAtMs: Long): FeedSnapshot? {
        // An array, primitive or JsonNull root yields no snapshot at all.
        val root = element?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        // Fields come from "data" only when it is an object. For example, {"data":[1]} falls back
        // to reading the root itself.
        val body = root.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: root
        return FeedSnapshot(
            generatedAtMs = IsoInstant.parseEpochMs(str(body, "generated_at")),
            timezone = str(body, "timezone")?.trim()?.takeIf { it.isNotEmpty() },
            weather = safe { parseWeather(body["weather"]) },
            currency = safe { parseCurrency(body["currency"]) },
            news = safe { parseNews(body["news"]) } ?: emptyMap(),
            fetchedAtMs = fetchedAtMs,
        )
    }

    /**
     * Only Exception is caught, so Errors still propagate.
     */
    private fun <T> safe(block: () -> T?): T? = try {
        block()
    } catch (_: Exception) {
        null
    }

    private fun parseWeather(el: JsonElement?): WeatherData? {
        val w = el?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        // "now" is dropped entirely when temp_c is missing or not numeric. Its other fields stay
        // optional.
        val now = obj(w, "now")?.let { o ->
            val temp = num(o, "temp_c") ?: return@let null
            WeatherNow(
                tempC = temp,
                feelsC = num(o, "feels_c"),
                condition = WeatherCondition.parse(str(o, "condition")),
                windMs = num(o, "wind_ms"),
                humidity = num(o, "humidity")?.toInt(),
            )
        }
        // Only temp_c is required here. A missing "at" leaves the label empty, because hourLabel
        // returns "" when nothing matches.
        val hours = arr(w, "hours").mapNotNull { item ->
            val o = item.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val temp = num(o, "temp_c") ?: return@mapNotNull null
            val at = str(o, "at")
            WeatherHour(
                atMs = IsoInstant.parseEpochMs(at),
                label = hourLabel(at),
                tempC = temp,
                condition = WeatherCondition.parse(str(o, "condition")),
            )
        }
        // A day needs date, min_c and max_c. The condition is optional.
        val days = arr(w, "days").mapNotNull { item ->
            val o = item.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val date = str(o, "date") ?: return@mapNotNull null
            val min = num(o, "min_c") ?: return@mapNotNull null
            val max = num(o, "max_c") ?: return@mapNotNull null
            WeatherDay(date, min, max, WeatherCondition.parse(str(o, "condition")))
        }
        // City and tags alone do not keep the section. At least one of now, hours or days must
        // survive.
        if (now == null && hours.isEmpty() && days.isEmpty()) return null
        return WeatherData(
            city = str(w, "city")?.trim()?.takeIf { it.isNotEmpty() },
            updatedAtMs = IsoInstant.parseEpochMs(str(w, "updated_at")),
            now = now,
            hours = hours,
            days = days,
            tags = arr(w, "tags")
                .mapNotNull { item ->
                    item.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
                }
                .map { it.trim().lowercase() }
                .toSet(),
        )
    }

    /** "HH:mm" из ISO-времени ("2026-07-14T09:00:00+03:00"). */
    fun hourLabel(at: String?): String =
        Regex("T(\\d{2}):(\\d{2})").find(at ?: "")?.let { "${it.groupValues[1]}:${it.groupValues[2]}" } ?: ""

    private fun parseCurrency(el: JsonElement?): CurrencyData? {
        val c = el?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        val rates = arr(c, "rates").mapNotNull { item ->
            val o = item.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            // The code is trimmed and uppercased, so " usd" becomes "USD". An empty code drops the
            // item.
            val code = str(o, "code")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // The rate may be a JSON number or a numeric string with a decimal comma, so "92,5"
            // becomes 92.5.
            val rate = num(o, "rate") ?: str(o, "rate")?.replace(',', '.')?.toDoubleOrNull() ?: return@mapNotNull null
            // nominal defaults to 1 and is truncated and floored at 1: 2.7 gives 2, and 0 or -10
            // give 1.
            CurrencyRate(code, rate, (num(o, "nominal")?.toInt() ?: 1).coerceAtLeast(1), num(o, "change"))
        }
        if (rates.isEmpty()) return null
        return CurrencyData(str(c, "source"), str(c, "date"), rates)
    }

    private fun parseNews(el: JsonElement?): Map<String, List<NewsItem>>? {
        val n = el?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        // Each key becomes a source id. A non-array value or a list whose items all fail turns
        // into an empty list, which is then filtered out. Items whose title sanitizeText rejects
        // are skipped.
        return n.entrySet().associate { (key, value) ->
            key to (if (value.isJsonArray) value.asJsonArray.mapNotNull { item ->
                val o = item.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                val title = ContentLayoutParser.sanitizeText(str(o, "title"), 300)
                    ?: return@mapNotNull null
                NewsItem(title, IsoInstant.parseEpochMs(str(o, "published_at")))
            } else emptyList())
        }.filterValues { it.isNotEmpty() }
    }

    // — типобезопасные геттеры: несовпадение типа узла = null, не исключение —

    private fun obj(o: JsonObject, key: String): JsonObject? =
        o[key]?.takeIf { it.isJsonObject }?.asJsonObject

    /**
     * A missing key or a non-array node gives an empty list, so callers never handle null.
     */
    private fun arr(o: JsonObject, key: String): List<JsonElement> =
        (o[key]?.takeIf { it.isJsonArray }?.asJsonArray)?.toList() ?: emptyList()

    /**
     * Numbers are not coerced, so {"code": 840} reads as null.
     */
    private fun str(o: JsonObject, key: String): String? =
        o[key]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

    private fun num(o: JsonObject, key: String): Double? {
        val el = o[key]?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: return null
        return when {
            // Non-finite numbers are rejected. Booleans fall to the else branch and give null.
            el.isNumber -> el.asDouble.takeIf { it.isFinite() }
            el.isString -> el.asString.replace(',', '.').toDoubleOrNull()
            else -> null
        }
    }
}
