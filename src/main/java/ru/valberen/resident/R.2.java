package ru.valberen.resident;

public final class R {
    private R() {}
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }
    public static final class string {
        public static int asset_statements = 0x7f0a0000;
        private string() {}
    }
}
