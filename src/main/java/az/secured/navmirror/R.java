package az.secured.navmirror;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int art = 2131034112;
        public static int ic_launcher_bg = 2131034113;
        public static int ic_launcher_fg = 2131034114;
        public static int mark_blue = 2131034115;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131361792;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131427328;
    }

    public static final class xml {
        private xml() {
        }

        public static int automotive_app_desc = 2131623936;
    }
}
