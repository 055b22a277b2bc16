package ru.valberen.resident;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int asset_statements = 0x7f0a0000;
    }
    public static final class raw {
        private raw() {}
        public static int rschs_missile = 0x7f090001;
        public static int rschs_missile_clear = 0x7f090002;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }
}
