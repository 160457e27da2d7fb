package net.dranolia.phone;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131492864;
    }

    public static final class style {
        private style() {}
        public static int IuTheme = 2131558432;
        public static int IuTheme_Player = 2131558433;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_home = 2131034196;
        public static int ic_search = 2131034198;
        public static int ic_channels = 2131034195;
        public static int ic_account = 2131034193;
        public static int ic_back = 2131034194;
        public static int ic_lock = 2131034197;
        public static int logo_iu = 2131034199;
        public static int logo_rtv = 2131034200;
    }

    public static final class color {
        private color() {}
        public static int bg = 2130903042;
        public static int lime = 2130903050;
        public static int nav = 2130903051;
        public static int text = 2130903057;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_fg = 2131361793;
    }
}
