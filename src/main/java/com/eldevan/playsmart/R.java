package com.eldevan.playsmart;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int gridMine = 2131034137;
        public static int btnShare = 2131034125;
        public static int btnPoints = 2131034123;
        public static int btnSettings = 2131034124;
        public static int mineEmpty = 2131034146;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131165184;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_bg = 2130968579;
        public static int ic_launcher_fg = 2130968580;
        public static int ic_share = 2130968583;
        public static int ic_coin = 2130968577;
        public static int ic_gear = 2130968578;
        public static int ic_refresh = 2130968582;
        public static int ic_logo = 2130968581;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296256;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131492864;
    }

    public static final class style {
        private style() {}
        public static int Theme_GameHub = 2131361797;
    }
}
