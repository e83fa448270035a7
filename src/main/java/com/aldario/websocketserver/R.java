package com.aldario.websocketserver;

public final class R {

    public static final class color {
        public static int colorAccent = 2131099736;
        public static int colorPrimary = 2131099737;
        public static int colorPrimaryDark = 2131099738;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131886130;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951623;

        private style() {
        }
    }

    private R() {
    }
}
