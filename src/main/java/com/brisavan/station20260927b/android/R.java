package com.brisavan.station20260927b.android;

public final class R {

    public static final class xml {
        public static final int network_security_config = 2130968576;
    }

    public static final class style {
        public static final int AppTheme = 2130903040;
    }

    public static final class drawable {
        public static final int ic_launcher_artwork = 2130837504;
        public static final int ic_launcher_foreground = 2130837505;
        public static final int ic_notice = 2130837506;
        public static final int ic_sicq = 2130837507;
    }

    public static final class color {
        public static final int ic_launcher_background = 2130771968;
    }
}
