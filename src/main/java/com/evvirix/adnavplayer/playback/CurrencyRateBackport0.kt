package com.evvirix.adnavplayer.playback
