package com.nordavo.glowpadview;

public final class R {
    public static final class attr {
        public static final int alwaysTrackFinger = 0x7f01001e;
        public static final int directionDescriptions = 0x7f010014;
        public static final int feedbackCount = 0x7f01001d;
        public static final int glowRadius = 0x7f01001a;
        public static final int handleDrawable = 0x7f010015;
        public static final int innerRadius = 0x7f010018;
        public static final int jewelColor = 0x7f010021;
        public static final int jewelOffset = 0x7f010020;
        public static final int jewelRadius = 0x7f01001f;
        public static final int outerRadius = 0x7f010019;
        public static final int outerRingDrawable = 0x7f010016;
        public static final int pointDrawable = 0x7f010017;
        public static final int snapMargin = 0x7f01001c;
        public static final int targetDescriptions = 0x7f010013;
        public static final int targetDrawables = 0x7f010012;
        public static final int vibrationDuration = 0x7f01001b;
    }

    public static final class dimen {
        public static final int glowpadview_glow_radius = 0x7f05000f;
        public static final int glowpadview_inner_radius = 0x7f050011;
        public static final int glowpadview_margin_bottom = 0x7f050012;
        public static final int glowpadview_margin_right = 0x7f050013;
        public static final int glowpadview_outerring_diameter = 0x7f05000d;
        public static final int glowpadview_snap_margin = 0x7f050010;
        public static final int glowpadview_target_placement_radius = 0x7f05000e;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f02004a;
        public static final int ic_lockscreen_glowdot = 0x7f02004d;
        public static final int ic_lockscreen_handle_normal = 0x7f020050;
        public static final int ic_lockscreen_handle_pressed = 0x7f020051;
    }

    public static final class string {
        public static final int app_name = 0x7f070019;
    }

    public static final class styleable {
        public static final int AnalogClock_jewelColor = 0x00000002;
        public static final int AnalogClock_jewelOffset = 0x00000001;
        public static final int AnalogClock_jewelRadius = 0x00000000;
        public static final int GlowPadView_alwaysTrackFinger = 0x0000000d;
        public static final int GlowPadView_android_gravity = 0x00000000;
        public static final int GlowPadView_directionDescriptions = 0x00000003;
        public static final int GlowPadView_feedbackCount = 0x0000000c;
        public static final int GlowPadView_glowRadius = 0x00000009;
        public static final int GlowPadView_handleDrawable = 0x00000004;
        public static final int GlowPadView_innerRadius = 0x00000007;
        public static final int GlowPadView_outerRadius = 0x00000008;
        public static final int GlowPadView_outerRingDrawable = 0x00000005;
        public static final int GlowPadView_pointDrawable = 0x00000006;
        public static final int GlowPadView_snapMargin = 0x0000000b;
        public static final int GlowPadView_targetDescriptions = 0x00000002;
        public static final int GlowPadView_targetDrawables = 0x00000001;
        public static final int GlowPadView_vibrationDuration = 0x0000000a;
        public static final int[] AnalogClock = {
                0x7f01001f, 0x7f010020, 0x7f010021, 0x7f010121,
                0x7f010122, 0x7f010123
        };
        public static final int[] GlowPadView = {
                0x010100af, 0x7f010012, 0x7f010013, 0x7f010014,
                0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018,
                0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c,
                0x7f01001d, 0x7f01001e
        };
    }
}
