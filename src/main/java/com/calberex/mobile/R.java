package com.calberex.mobile;

public final class R {
    private R() {}

    public static final class id {
        public static int tag_callback_id  = 2131296405;
        public static int tag_long_press_cb = 2131296406;
        public static int tag_node_id      = 2131296407;
        private id() {}
    }

    public static final class drawable {
        public static int splash = 2131165293;
        public static int ic_launcher_background = 2131165278;
        public static int ic_launcher_foreground = 2131165279;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher       = 2131558400;
        public static int ic_launcher_round = 2131558402;
        public static int ic_launcher_foreground = 2131558401;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        private string() {}
    }

    public static final class color {
        public static int white  = 2131034207;
        public static int black  = 2131034145;
        public static int purple_500 = 2131034189;
        public static int purple_700 = 2131034190;
        public static int teal_200   = 2131034203;
        public static int teal_700   = 2131034204;
        public static int purple_200 = 2131034188;
        private color() {}
    }

    public static final class style {
        public static int Theme_AndroidPHP = 2131689716;
        private style() {}
    }

    public static final class font {
        public static int material_icons = 2131230720;
        private font() {}
    }

    public static final class xml {
        public static int file_paths              = 2131820546;
        public static int network_security_config  = 2131820547;
        public static int backup_rules             = 2131820544;
        public static int data_extraction_rules    = 2131820545;
        private xml() {}
    }
}
