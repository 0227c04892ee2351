package com.evvirix.adnavplayer.core;

public final class R {
    private R() {}
}
