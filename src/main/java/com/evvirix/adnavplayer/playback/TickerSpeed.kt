/*
 * Three ticker scroll speeds in dp per second, chosen from text.
 */
package com.evvirix.adnavplayer.playback

/**
 * Скорость бегущей строки — сколько dp/сек ползёт текст.
 */
enum class TickerSpeed(val dpPerSec: Float) {
    SLOW(60f),
    NORMAL(120f),
    FAST(200f);

    companion object {
        /**
         * Null or unrecognized text, after trim and lowercase, yields NORMAL.
         */
        fun parse(raw: String?): TickerSpeed = when (raw?.trim()?.lowercase()) {
            "slow" -> SLOW
            "fast" -> FAST
            else -> NORMAL
        }
    }
}
