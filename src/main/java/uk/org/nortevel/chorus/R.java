package uk.org.nortevel.chorus;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int host_name = 0x7f09000a;
        public static int asset_statements = 0x7f090002;
        private string() {}
    }

    public static final class style {
        public static int Theme_Chorus = 0x7f0a0005;
        private style() {}
    }

    public static final class color {
        public static int chorus_background = 0x7f020005;
        public static int chorus_accent = 0x7f020004;
        private color() {}
    }

    public static final class drawable {
        public static int ic_notification = 0x7f040006;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;
        public static int shortcuts = 0x7f0c0001;
        private xml() {}
    }
}
