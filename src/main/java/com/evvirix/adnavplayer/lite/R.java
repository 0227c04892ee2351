package com.evvirix.adnavplayer.lite;

public final class R {
    private R() {}

    public static final class drawable {
        public static int evvirix_logo = 0x7f010000;
        private drawable() {}
    }

    public static final class raw {
        public static int isrg_root_x1 = 0x7f020000;
        public static int isrg_root_x2 = 0x7f020001;
        private raw() {}
    }
}
