package com.fenvono.ads;

public final class R {
    public static final class color {
        public static final int black=0x7f070002;
        public static final int bg=0x7f070000;
        public static final int white=0x7f070031;
        public static final int gold=0x7f070019;
        public static final int silver=0x7f07001e;
        public static final int red=0x7f07001d;
        public static final int green=0x7f07001c;
        public static final int bronze=0x7f070003;
        public static final int gray=0x7f07001a;
        public static final int bgframe=0x7f070001;
    }
    public static final class string {
        public static final int ad=0x7f0b0001;
        public static final int app_name=0x7f0b0003;
        public static final int close=0x7f0b000c;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0c0000;
        public static final int AppTheme=0x7f0c0001;
    }
    public static final class drawable {
        public static final int close=0x7f020002;
        public static final int gamelike=0x7f02004f;
        public static final int ic_launcher=0x7f020057;
    }
}
