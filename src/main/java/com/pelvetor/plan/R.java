package com.pelvetor.plan;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_background = 0x7f050035;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f07005d;
        public static int ic_launcher_foreground = 0x7f07005e;
    }

    public static final class id {
        private id() {}

        public static int five = 0x7f080054;
        public static int four = 0x7f080056;
        public static int now = 0x7f08006f;
        public static int privacy = 0x7f080073;
        public static int three = 0x7f0800a7;
        public static int toggle = 0x7f0800ac;
        public static int two = 0x7f0800af;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_Plan = 0x7f0e010a;
    }
}
