package com.renrarex.mobile;

public final class R {

    public static final class color {
        public static final int outlaw_black = 0x7f010000;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
        public static final int launcher_foreground = 0x7f020001;
        public static final int loading_00 = 0x7f020002;
        public static final int loading_01 = 0x7f020003;
        public static final int loading_02 = 0x7f020004;
        public static final int loading_03 = 0x7f020005;
        public static final int loading_04 = 0x7f020006;
        public static final int loading_05 = 0x7f020007;
        public static final int loading_06 = 0x7f020008;
        public static final int loading_07 = 0x7f020009;
        public static final int loading_08 = 0x7f02000a;
        public static final int loading_09 = 0x7f02000b;
        public static final int loading_10 = 0x7f02000c;
        public static final int loading_11 = 0x7f02000d;
        public static final int loading_12 = 0x7f02000e;
        public static final int loading_13 = 0x7f02000f;
        public static final int loading_14 = 0x7f020010;
        public static final int loading_15 = 0x7f020011;
        public static final int loading_16 = 0x7f020012;
        public static final int loading_17 = 0x7f020013;
        public static final int loading_18 = 0x7f020014;
        public static final int loading_19 = 0x7f020015;
        public static final int loading_armory = 0x7f020016;
        public static final int loading_frontier = 0x7f020017;
        public static final int loading_market = 0x7f020018;
        public static final int loading_p_00 = 0x7f020019;
        public static final int loading_p_01 = 0x7f02001a;
        public static final int loading_p_02 = 0x7f02001b;
        public static final int loading_p_03 = 0x7f02001c;
        public static final int loading_p_04 = 0x7f02001d;
        public static final int loading_p_05 = 0x7f02001e;
        public static final int loading_p_06 = 0x7f02001f;
        public static final int loading_p_07 = 0x7f020020;
        public static final int loading_p_08 = 0x7f020021;
        public static final int loading_p_09 = 0x7f020022;
        public static final int loading_p_10 = 0x7f020023;
        public static final int loading_p_11 = 0x7f020024;
        public static final int loading_p_12 = 0x7f020025;
        public static final int loading_p_13 = 0x7f020026;
        public static final int loading_p_14 = 0x7f020027;
        public static final int loading_p_15 = 0x7f020028;
        public static final int loading_p_16 = 0x7f020029;
        public static final int loading_p_17 = 0x7f02002a;
        public static final int loading_p_18 = 0x7f02002b;
        public static final int loading_p_19 = 0x7f02002c;
        public static final int loading_progress = 0x7f02002d;
        public static final int loading_screen = 0x7f02002e;
        public static final int outlaw_icon = 0x7f02002f;
        public static final int splash_blank = 0x7f020030;
        public static final int splash_icon = 0x7f020031;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class raw {
        public static final int intro_theme = 0x7f040000;
        public static final int real_saloon_intro = 0x7f040001;
        public static final int real_saloon_loop = 0x7f040002;
        public static final int showdown_loop = 0x7f040003;
        public static final int west_dreaming_loop = 0x7f040004;
        public static final int west_dreaming_loop_ogg = 0x7f040005;
    }

    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }
}
