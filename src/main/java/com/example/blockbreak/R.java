package com.example.blockbreak;

/** AAPT-generated style of class. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;

        public static int purple_200 = 2131034188;

        public static int purple_500 = 2131034189;

        public static int purple_700 = 2131034190;

        public static int teal_200 = 2131034203;

        public static int teal_700 = 2131034204;

        public static int white = 2131034209;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165278;

        public static int ic_launcher_foreground = 2131165279;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;

        public static int ic_launcher_foreground = 2131492865;

        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() {}

        public static int Theme_BlockBreak = 2131624206;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131755008;

        public static int data_extraction_rules = 2131755009;
    }
}
