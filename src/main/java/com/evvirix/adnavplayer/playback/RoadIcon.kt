package com.evvirix.adnavplayer.playback

/**
 * Иконка строки указателя: АЗС, больница, парковка и т.п.
 *
 * Каждое значение несёт строковый [code], по которому [parse] ищет иконку
 * (без учёта регистра и пробелов по краям). Неизвестное/отсутствующее значение откатывается на [INFO].
 */
enum class RoadIcon(val code: String) {
    FUEL("fuel"),
    MUSEUM("museum"),
    HOSPITAL("hospital"),
    PARKING("parking"),
    FOOD("food"),
    HOTEL("hotel"),
    SHOP("shop"),
    MALL("mall"),
    PHARMACY("pharmacy"),
    BANK("bank"),
    SCHOOL("school"),
    MOSQUE("mosque"),
    PARK("park"),
    AIRPORT("airport"),
    BUS("bus"),
    TRAIN("train"),
    REPAIR("repair"),
    WARNING("warning"),
    INFO("info"),
    TOILET("toilet"),
    WIFI("wifi");

    companion object {
        /**
         * Only the raw value is normalised, so every code must stay lowercase and trimmed or it
         * can never match; no match, null included, gives INFO.
         */
        fun parse(raw: String?): RoadIcon = entries.firstOrNull { it.code == raw?.trim()?.lowercase() } ?: INFO
    }
}
