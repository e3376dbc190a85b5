package io.cynomex.app;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int tvStatus = 0x7f02000e;
        public static int btnToggle = 0x7f020007;
        public static int tvSubtitle = 0x7f020010;
        public static int tvApps = 0x7f02000c;
        public static int cardModes = 0x7f020009;
        public static int btnModeAuto = 0x7f020003;
        public static int btnModeNl = 0x7f020004;
        public static int btnModeRo = 0x7f020005;
        public static int cardAccess = 0x7f020008;
        public static int etActivationCode = 0x7f02000b;
        public static int btnActivate = 0x7f020001;
        public static int btnExtend = 0x7f020002;
        public static int tvSubscriptionStatus = 0x7f02000f;
        public static int cardStats = 0x7f02000a;
        public static int btnStats = 0x7f020006;
        public static int tvStats = 0x7f02000d;
        public static int activationRow = 0x7f020000;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f030000;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_btn_connect = 0x7f010000;
        public static int bg_btn_disconnect = 0x7f010001;
        public static int bg_card = 0x7f010002;
        public static int bg_input = 0x7f010003;
        public static int bg_mode_selected = 0x7f010004;
        public static int bg_mode_unselected = 0x7f010005;
        public static int ic_launcher = 0x7f010006;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f040000;
    }
}
