package com.weldenor.gridlayouttiles;

public final class R {
    public static final class style {
        public static final int AppTheme = 0x7f0b0084;
    }
    public static final class string {
        public static final int app_name = 0x7f0902c0;
    }
    public static final class layout {
        public static final int activity_layout = 0x7f030021;
        public static final int simple_tile = 0x7f0300bd;
    }
    public static final class id {
        public static final int grid = 0x7f1000af;
        public static final int label = 0x7f1000a7;
        public static final int layout = 0x7f100096;
        public static final int scroll = 0x7f1000ae;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f0200fe;
    }
    public static final class color {
        public static final int favourites_pink = 0x7f0f0050;
        public static final int fox_blue = 0x7f0f0052;
        public static final int hulu_green = 0x7f0f0063;
        public static final int playlists_yellow = 0x7f0f007c;
        public static final int radio_brown = 0x7f0f0086;
        public static final int videos_violet = 0x7f0f00b8;
        public static final int youtube_red = 0x7f0f00ca;
    }
}
