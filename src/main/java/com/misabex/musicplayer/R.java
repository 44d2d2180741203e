package com.misabex.musicplayer;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070090;
        public static int tv_banner = 0x7f0700e5;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050062;
        public static int bg = 0x7f050022;
        public static int primary = 0x7f0502f4;
        public static int accent = 0x7f050019;
        public static int cyan = 0x7f050031;
        public static int white = 0x7f05030b;

        private color() {}
    }

    public static final class bool {
        public static int force_tv_portrait = 0x7f040002;

        private bool() {}
    }

    public static final class id {
        public static int webview = 0x7f0801c7;
        public static int swipe = 0x7f080189;

        private id() {}
    }

    public static final class style {
        public static int Theme_BLCMusic = 0x7f100026;

        private style() {}
    }
}
