/*
 * Three clock display choices: time, time with date, or date.
 */
package com.evvirix.adnavplayer.playback

enum class ClockFormat { TIME, TIME_DATE, DATE }
