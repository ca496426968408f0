package com.nordaren.hinarios;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_round = 0x7f020001;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040000;
        public static int ic_stat = 0x7f040001;
        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f030000;
        private style() {}
    }
}
