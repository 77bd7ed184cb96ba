package com.garritec.act;

public final class R {
    private R() {}
    public static final class string {
        public static int app_name = 0x7f050000;
        private string() {}
    }
    public static final class drawable {
        public static int ic_launcher_fg = 0x7f020000;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;
        private mipmap() {}
    }
}
