package com.briviza.lowlatencytest;

/** Resource identifiers. */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_back = 0x7f01000c;
        public static int ic_launcher_mark = 0x7f01000d;
        public static int sila_logo = 0x7f01000e;
        public static int tv_banner = 0x7f01000f;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;

        private mipmap() {
        }
    }

    public static final class style {
        public static int BriviZa = 0x7f030000;
        public static int BriviZa_Dialog = 0x7f030001;

        private style() {
        }
    }
}
