package com.evvirix.adnavplayer.playback

/** How the time and date lay out: TIME stands alone, STACKED is time over date, ROW puts them side by side. */
enum class ClockArrangement { TIME, DATE, STACKED, ROW }
