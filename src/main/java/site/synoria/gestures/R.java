package site.synoria.gestures;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int a11y_desc = 0x7f030000;
        public static int a11y_label = 0x7f030001;
        public static int a11y_summary = 0x7f030002;
        public static int app_name = 0x7f030003;
        public static int tile_label = 0x7f030004;
    }
    public static final class drawable {
        private drawable() {}
        public static int bg = 0x7f010000;
        public static int ic_hand = 0x7f010001;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
    }
    public static final class xml {
        private xml() {}
        public static int accessibility = 0x7f050000;
        public static int data_extraction_rules = 0x7f050001;
    }
    public static final class style {
        private style() {}
        public static int AppTheme        = 0x7f040000;
        public static int Invisible       = 0x7f040001;
    }
}
