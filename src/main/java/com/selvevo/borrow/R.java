package com.selvevo.borrow;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f040006;

        private drawable() {}
    }

    public static final class raw {
        public static int pairing_campus = 0x7f080000;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {}
    }

    public static final class style {
        public static int Theme_P2PBorrow = 0x7f0a000a;

        private style() {}
    }
}
