package kz.welrafen.online;

public final class R {
    public static final class color {
        public static final int app_background = 0x7F010000;
        public static final int brand_lime = 0x7F010001;
    }

    public static final class drawable {
        public static final int legacy_splash = 0x7F020000;
        public static final int splash_mark = 0x7F020001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7F030000;
    }

    public static final class style {
        public static final int WrapperBaseTheme = 0x7F040000;
        public static final int WrapperTheme = 0x7F040001;
    }
}
