package tr.pelverel.ogretmen;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131361793;
        public static int share_label = 2131361881;
        public static int touch_service_description = 2131361891;
        public static int touch_service_label = 2131361892;

        private string() {
        }
    }

    public static final class xml {
        public static int touch_service = 2131558400;

        private xml() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2130968582;
        public static int ic_launcher_foreground = 2130968583;
        public static int marka = 2130968584;

        private drawable() {
        }
    }
}
