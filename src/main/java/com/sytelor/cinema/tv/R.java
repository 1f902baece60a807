package com.sytelor.cinema.tv;

public final class R {

    private R() {
    }

    public static final class xml {

        public static int update_paths = 2131623937;

        private xml() {
        }
    }

    public static final class drawable {

        public static int icon = 2131034200;
        public static int banner = 2131034112;

        private drawable() {
        }
    }

    public static final class style {

        public static int AppTheme = 2131492864;

        private style() {
        }
    }
}
