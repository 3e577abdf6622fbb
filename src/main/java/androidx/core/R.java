package androidx.core;

public final class R {
    private R() {}

    public static final class attr {
        public static int alpha = 0x7f010000;
        public static int font = 0x7f010001;
        public static int fontProviderAuthority = 0x7f010002;
        public static int fontProviderCerts = 0x7f010003;
        public static int fontProviderFallbackQuery = 0x7f010004;
        public static int fontProviderFetchStrategy = 0x7f010005;
        public static int fontProviderFetchTimeout = 0x7f010006;
        public static int fontProviderPackage = 0x7f010007;
        public static int fontProviderQuery = 0x7f010008;
        public static int fontProviderSystemFontFamily = 0x7f010009;
        public static int fontStyle = 0x7f01000a;
        public static int fontVariationSettings = 0x7f01000b;
        public static int fontWeight = 0x7f01000c;
        public static int lStar = 0x7f01000d;
        public static int nestedScrollViewStyle = 0x7f01000e;
        public static int queryPatterns = 0x7f01000f;
        public static int shortcutMatchRequired = 0x7f010010;
        public static int ttcIndex = 0x7f010011;

        private attr() {}
    }
    public static final class color {
        public static int androidx_core_ripple_material_light = 0x7f020000;
        public static int androidx_core_secondary_text_default_material_light = 0x7f020001;
        public static int call_notification_answer_color = 0x7f020002;
        public static int call_notification_decline_color = 0x7f020003;
        public static int notification_action_color_filter = 0x7f020004;
        public static int notification_icon_bg_color = 0x7f020005;

        private color() {}
    }
    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 0x7f030000;
        public static int compat_button_inset_vertical_material = 0x7f030001;
        public static int compat_button_padding_horizontal_material = 0x7f030002;
        public static int compat_button_padding_vertical_material = 0x7f030003;
        public static int compat_control_corner_material = 0x7f030004;
        public static int compat_notification_large_icon_max_height = 0x7f030005;
        public static int compat_notification_large_icon_max_width = 0x7f030006;
        public static int notification_action_icon_size = 0x7f030007;
        public static int notification_action_text_size = 0x7f030008;
        public static int notification_big_circle_margin = 0x7f030009;
        public static int notification_content_margin_start = 0x7f03000a;
        public static int notification_large_icon_height = 0x7f03000b;
        public static int notification_large_icon_width = 0x7f03000c;
        public static int notification_main_column_padding_top = 0x7f03000d;
        public static int notification_media_narrow_margin = 0x7f03000e;
        public static int notification_right_icon_size = 0x7f03000f;
        public static int notification_right_side_padding_top = 0x7f030010;
        public static int notification_small_icon_background_padding = 0x7f030011;
        public static int notification_small_icon_size_as_large = 0x7f030012;
        public static int notification_subtext_size = 0x7f030013;
        public static int notification_top_pad = 0x7f030014;
        public static int notification_top_pad_large_text = 0x7f030015;

        private dimen() {}
    }
    public static final class drawable {
        public static int ic_call_answer = 0x7f040001;
        public static int ic_call_answer_low = 0x7f040002;
        public static int ic_call_answer_video = 0x7f040003;
        public static int ic_call_answer_video_low = 0x7f040004;
        public static int ic_call_decline = 0x7f040005;
        public static int ic_call_decline_low = 0x7f040006;
        public static int notification_action_background = 0x7f040008;
        public static int notification_bg = 0x7f040009;
        public static int notification_bg_low = 0x7f04000a;
        public static int notification_bg_low_normal = 0x7f04000b;
        public static int notification_bg_low_pressed = 0x7f04000c;
        public static int notification_bg_normal = 0x7f04000d;
        public static int notification_bg_normal_pressed = 0x7f04000e;
        public static int notification_icon_background = 0x7f04000f;
        public static int notification_oversize_large_icon_bg = 0x7f040010;
        public static int notification_template_icon_bg = 0x7f040011;
        public static int notification_template_icon_low_bg = 0x7f040012;
        public static int notification_tile_bg = 0x7f040013;
        public static int notify_panel_notification_icon_bg = 0x7f040014;

        private drawable() {}
    }
    public static final class id {
        public static int accessibility_action_clickable_span = 0x7f060000;
        public static int accessibility_custom_action_0 = 0x7f060001;
        public static int accessibility_custom_action_1 = 0x7f060002;
        public static int accessibility_custom_action_10 = 0x7f060003;
        public static int accessibility_custom_action_11 = 0x7f060004;
        public static int accessibility_custom_action_12 = 0x7f060005;
        public static int accessibility_custom_action_13 = 0x7f060006;
        public static int accessibility_custom_action_14 = 0x7f060007;
        public static int accessibility_custom_action_15 = 0x7f060008;
        public static int accessibility_custom_action_16 = 0x7f060009;
        public static int accessibility_custom_action_17 = 0x7f06000a;
        public static int accessibility_custom_action_18 = 0x7f06000b;
        public static int accessibility_custom_action_19 = 0x7f06000c;
        public static int accessibility_custom_action_2 = 0x7f06000d;
        public static int accessibility_custom_action_20 = 0x7f06000e;
        public static int accessibility_custom_action_21 = 0x7f06000f;
        public static int accessibility_custom_action_22 = 0x7f060010;
        public static int accessibility_custom_action_23 = 0x7f060011;
        public static int accessibility_custom_action_24 = 0x7f060012;
        public static int accessibility_custom_action_25 = 0x7f060013;
        public static int accessibility_custom_action_26 = 0x7f060014;
        public static int accessibility_custom_action_27 = 0x7f060015;
        public static int accessibility_custom_action_28 = 0x7f060016;
        public static int accessibility_custom_action_29 = 0x7f060017;
        public static int accessibility_custom_action_3 = 0x7f060018;
        public static int accessibility_custom_action_30 = 0x7f060019;
        public static int accessibility_custom_action_31 = 0x7f06001a;
        public static int accessibility_custom_action_4 = 0x7f06001b;
        public static int accessibility_custom_action_5 = 0x7f06001c;
        public static int accessibility_custom_action_6 = 0x7f06001d;
        public static int accessibility_custom_action_7 = 0x7f06001e;
        public static int accessibility_custom_action_8 = 0x7f06001f;
        public static int accessibility_custom_action_9 = 0x7f060020;
        public static int action_container = 0x7f060021;
        public static int action_divider = 0x7f060022;
        public static int action_image = 0x7f060023;
        public static int action_text = 0x7f060024;
        public static int actions = 0x7f060025;
        public static int async = 0x7f060029;
        public static int blocking = 0x7f06002a;
        public static int chronometer = 0x7f06002b;
        public static int dialog_button = 0x7f06002f;
        public static int edit_text_id = 0x7f060031;
        public static int forever = 0x7f060032;
        public static int hide_ime_id = 0x7f060033;
        public static int icon = 0x7f060034;
        public static int icon_group = 0x7f060035;
        public static int info = 0x7f060036;
        public static int italic = 0x7f060037;
        public static int line1 = 0x7f060038;
        public static int line3 = 0x7f060039;
        public static int normal = 0x7f06003a;
        public static int notification_background = 0x7f06003b;
        public static int notification_main_column = 0x7f06003c;
        public static int notification_main_column_container = 0x7f06003d;
        public static int right_icon = 0x7f06003e;
        public static int right_side = 0x7f06003f;
        public static int tag_accessibility_actions = 0x7f060043;
        public static int tag_accessibility_clickable_spans = 0x7f060044;
        public static int tag_accessibility_heading = 0x7f060045;
        public static int tag_accessibility_pane_title = 0x7f060046;
        public static int tag_compat_insets_dispatch = 0x7f060047;
        public static int tag_on_apply_window_listener = 0x7f060048;
        public static int tag_on_receive_content_listener = 0x7f060049;
        public static int tag_on_receive_content_mime_types = 0x7f06004a;
        public static int tag_screen_reader_focusable = 0x7f06004b;
        public static int tag_state_description = 0x7f06004c;
        public static int tag_system_bar_state_monitor = 0x7f06004d;
        public static int tag_transition_group = 0x7f06004e;
        public static int tag_unhandled_key_event_manager = 0x7f06004f;
        public static int tag_unhandled_key_listeners = 0x7f060050;
        public static int tag_window_insets_animation_callback = 0x7f060051;
        public static int text = 0x7f060052;
        public static int text2 = 0x7f060053;
        public static int time = 0x7f060054;
        public static int title = 0x7f060055;

        private id() {}
    }
    public static final class integer {
        public static int status_bar_notification_info_maxnum = 0x7f070000;

        private integer() {}
    }
    public static final class layout {
        public static int custom_dialog = 0x7f080003;
        public static int ime_base_split_test_activity = 0x7f080004;
        public static int ime_secondary_split_test_activity = 0x7f080005;
        public static int notification_action = 0x7f080006;
        public static int notification_action_tombstone = 0x7f080007;
        public static int notification_template_custom_big = 0x7f080008;
        public static int notification_template_icon_group = 0x7f080009;
        public static int notification_template_part_chronometer = 0x7f08000a;
        public static int notification_template_part_time = 0x7f08000b;

        private layout() {}
    }
    public static final class string {
        public static int call_notification_answer_action = 0x7f090005;
        public static int call_notification_answer_video_action = 0x7f090006;
        public static int call_notification_decline_action = 0x7f090007;
        public static int call_notification_hang_up_action = 0x7f090008;
        public static int call_notification_incoming_text = 0x7f090009;
        public static int call_notification_ongoing_text = 0x7f09000a;
        public static int call_notification_screening_text = 0x7f09000b;
        public static int status_bar_notification_info_overflow = 0x7f090011;

        private string() {}
    }
    public static final class style {
        public static int TextAppearance_Compat_Notification = 0x7f0a0003;
        public static int TextAppearance_Compat_Notification_Info = 0x7f0a0004;
        public static int TextAppearance_Compat_Notification_Line2 = 0x7f0a0005;
        public static int TextAppearance_Compat_Notification_Time = 0x7f0a0006;
        public static int TextAppearance_Compat_Notification_Title = 0x7f0a0007;
        public static int Widget_Compat_NotificationActionContainer = 0x7f0a0008;
        public static int Widget_Compat_NotificationActionText = 0x7f0a0009;

        private style() {}
    }
    public static final class styleable {
        public static int[] Capability = {
            0x7f01000f, 0x7f010010
        };
        public static int Capability_queryPatterns = 0;
        public static int Capability_shortcutMatchRequired = 1;
        public static int[] ColorStateListItem = {
            0x010101a5, 0x0101031f, 0x01010647, 0x7f010000, 0x7f01000d
        };
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_lStar = 4;
        public static int[] FontFamilyFont = {
            0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f010001,
            0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f010011
        };
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int[] FontFamily = {
            0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
            0x7f010008, 0x7f010009
        };
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int[] GradientColor = {
            0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2,
            0x010101a3, 0x010101a4, 0x01010201, 0x0101020b,
            0x01010510, 0x01010511, 0x01010512, 0x01010513
        };
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] GradientColorItem = {
            0x010101a5, 0x01010514
        };
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;

        private styleable() {}
    }
}
