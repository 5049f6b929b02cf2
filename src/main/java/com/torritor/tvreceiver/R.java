package com.torritor.tvreceiver;

public final class R {
    private R() {}

    public static final class drawable {
        public static int tv_btn_bg      = 0x7f0800be;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_player = 0x7f0b001d;
        private layout() {}
    }

    public static final class id {
        public static int pairBtn          = 0x7f0a00b8;
        public static int openVlcBtn       = 0x7f0a00b6;
        public static int openTivimateBtn  = 0x7f0a00b5;
        public static int statusText       = 0x7f0a00dd;
        public static int friendInfoText   = 0x7f0a0092;
        public static int codeInput        = 0x7f0a004a;
        public static int logText          = 0x7f0a00a6;
        public static int overlayPermBtn   = 0x7f0a00b7;
        public static int playerView       = 0x7f0a00bb;
        public static int hudOverlay       = 0x7f0a0097;
        public static int hudTitle         = 0x7f0a0099;
        public static int hudSubtitle      = 0x7f0a0098;
        public static int playerToggleBtn  = 0x7f0a00ba;
        public static int syncBtn          = 0x7f0a00e2;
        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher    = 0x7f0e0000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        private string() {}
    }
}
