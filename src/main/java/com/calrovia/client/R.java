package com.calrovia.client;

public final class R {
    private R() {}

    public static final class color {
        public static int saturn_launcher_background = 2130771968;

        private color() {}
    }

    public static final class drawable {
        public static int saturn_launcher_foreground = 2130837504;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130903040;
        public static int ic_launcher_round = 2130903041;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 2130968576;

        private style() {}
    }
}
