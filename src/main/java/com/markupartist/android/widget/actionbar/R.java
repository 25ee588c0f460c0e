package com.markupartist.android.widget.actionbar;

public final class R {
    public static final class attr {
        public static final int title=0x7f010010;
    }
    public static final class color {
        public static final int actionbar_background_end=0x7f05000d;
        public static final int actionbar_background_item_pressed_end=0x7f05000f;
        public static final int actionbar_background_item_pressed_start=0x7f05000e;
        public static final int actionbar_background_start=0x7f05000c;
        public static final int actionbar_separator=0x7f05000a;
        public static final int actionbar_title=0x7f05000b;
    }
    public static final class dimen {
        public static final int actionbar_height=0x7f090000;
        public static final int actionbar_item_height=0x7f090001;
        public static final int actionbar_item_width=0x7f090002;
    }
    public static final class drawable {
        public static final int actionbar_back_indicator=0x7f020000;
        public static final int actionbar_background=0x7f020001;
        public static final int actionbar_btn=0x7f020002;
        public static final int actionbar_btn_normal=0x7f020003;
        public static final int actionbar_btn_pressed=0x7f020004;
        public static final int icon=0x7f020023;
    }
    public static final class id {
        public static final int actionbar_actions=0x7f06000b;
        public static final int actionbar_home=0x7f060006;
        public static final int actionbar_home_bg=0x7f060008;
        public static final int actionbar_home_btn=0x7f060009;
        public static final int actionbar_home_is_back=0x7f06000a;
        public static final int actionbar_home_logo=0x7f060007;
        public static final int actionbar_item=0x7f06000e;
        public static final int actionbar_progress=0x7f06000c;
        public static final int actionbar_title=0x7f06000d;
        public static final int screen=0x7f060005;
    }
    public static final class layout {
        public static final int actionbar=0x7f030000;
        public static final int actionbar_item=0x7f030001;
    }
    public static final class string {
        public static final int actionbar_activity_not_found=0x7f07001c;
        public static final int app_name=0x7f07001b;
        public static final int hello=0x7f07001a;
    }
    public static final class style {
        public static final int ActionBar=0x7f0a0000;
        public static final int ActionBarHomeItem=0x7f0a0002;
        public static final int ActionBarHomeLogo=0x7f0a0003;
        public static final int ActionBarItem=0x7f0a0001;
        public static final int ActionBarProgressBar=0x7f0a0004;
    }
    public static final class styleable {
        /**
                 <p>Includes these Attributes:
                 <p>{@link #ActionBar_title}
         */
        public static final int[] ActionBar = {
            0x7f010010
        };
        public static final int ActionBar_title = 0;
    };
}
