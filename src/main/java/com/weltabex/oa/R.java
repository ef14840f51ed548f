package com.weltabex.oa;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int beon_navy = 2131034144;
        public static int black = 2131034145;
        public static int purple_200 = 2131034195;
        public static int purple_500 = 2131034196;
        public static int purple_700 = 2131034197;
        public static int teal_200 = 2131034210;
        public static int teal_700 = 2131034211;
        public static int white = 2131034216;
    }

    public static final class drawable {
        private drawable() {}

        public static int beon_logo_mark = 2131165270;
        public static int ic_launcher_background = 2131165366;
        public static int ic_launcher_foreground = 2131165367;
        public static int jpush_notification_icon = 2131165375;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755038;
    }

    public static final class style {
        private style() {}

        public static int Theme_BeonOA = 2131820847;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
    }
}
