package androidx.viewpager;

public final class R {

    public static final class attr {
        public static final int alpha = 2130968630;
        public static final int font = 2130969141;
        public static final int fontProviderAuthority = 2130969143;
        public static final int fontProviderCerts = 2130969144;
        public static final int fontProviderFetchStrategy = 2130969146;
        public static final int fontProviderFetchTimeout = 2130969147;
        public static final int fontProviderPackage = 2130969148;
        public static final int fontProviderQuery = 2130969149;
        public static final int fontStyle = 2130969151;
        public static final int fontVariationSettings = 2130969152;
        public static final int fontWeight = 2130969153;
        public static final int ttcIndex = 2130969978;

        private attr() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131100444;
        public static final int notification_icon_bg_color = 2131100445;
        public static final int ripple_material_light = 2131100460;
        public static final int secondary_text_default_material_light = 2131100462;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165272;
        public static final int compat_button_inset_vertical_material = 2131165273;
        public static final int compat_button_padding_horizontal_material = 2131165274;
        public static final int compat_button_padding_vertical_material = 2131165275;
        public static final int compat_control_corner_material = 2131165276;
        public static final int compat_notification_large_icon_max_height = 2131165277;
        public static final int compat_notification_large_icon_max_width = 2131165278;
        public static final int notification_action_icon_size = 2131166001;
        public static final int notification_action_text_size = 2131166002;
        public static final int notification_big_circle_margin = 2131166003;
        public static final int notification_content_margin_start = 2131166004;
        public static final int notification_large_icon_height = 2131166005;
        public static final int notification_large_icon_width = 2131166006;
        public static final int notification_main_column_padding_top = 2131166007;
        public static final int notification_media_narrow_margin = 2131166008;
        public static final int notification_right_icon_size = 2131166009;
        public static final int notification_right_side_padding_top = 2131166010;
        public static final int notification_small_icon_background_padding = 2131166011;
        public static final int notification_small_icon_size_as_large = 2131166012;
        public static final int notification_subtext_size = 2131166013;
        public static final int notification_top_pad = 2131166014;
        public static final int notification_top_pad_large_text = 2131166015;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231108;
        public static final int notification_bg = 2131231109;
        public static final int notification_bg_low = 2131231110;
        public static final int notification_bg_low_normal = 2131231111;
        public static final int notification_bg_low_pressed = 2131231112;
        public static final int notification_bg_normal = 2131231113;
        public static final int notification_bg_normal_pressed = 2131231114;
        public static final int notification_icon_background = 2131231115;
        public static final int notification_template_icon_bg = 2131231117;
        public static final int notification_template_icon_low_bg = 2131231118;
        public static final int notification_tile_bg = 2131231119;
        public static final int notify_panel_notification_icon_bg = 2131231120;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131361851;
        public static final int action_divider = 2131361853;
        public static final int action_image = 2131361854;
        public static final int action_text = 2131361860;
        public static final int actions = 2131361862;
        public static final int async = 2131361884;
        public static final int blocking = 2131361898;
        public static final int chronometer = 2131361932;
        public static final int forever = 2131362091;
        public static final int icon = 2131362117;
        public static final int icon_group = 2131362119;
        public static final int info = 2131362137;
        public static final int italic = 2131362141;
        public static final int line1 = 2131362191;
        public static final int line3 = 2131362192;
        public static final int normal = 2131362292;
        public static final int notification_background = 2131362294;
        public static final int notification_main_column = 2131362295;
        public static final int notification_main_column_container = 2131362296;
        public static final int right_icon = 2131362361;
        public static final int right_side = 2131362362;
        public static final int tag_transition_group = 2131362459;
        public static final int tag_unhandled_key_event_manager = 2131362460;
        public static final int tag_unhandled_key_listeners = 2131362461;
        public static final int text = 2131362463;
        public static final int text2 = 2131362464;
        public static final int time = 2131362483;
        public static final int title = 2131362485;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131427401;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131558555;
        public static final int notification_action_tombstone = 2131558556;
        public static final int notification_template_custom_big = 2131558563;
        public static final int notification_template_icon_group = 2131558564;
        public static final int notification_template_part_chronometer = 2131558568;
        public static final int notification_template_part_time = 2131558569;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131952107;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2132017677;
        public static final int TextAppearance_Compat_Notification_Info = 2132017678;
        public static final int TextAppearance_Compat_Notification_Line2 = 2132017680;
        public static final int TextAppearance_Compat_Notification_Time = 2132017683;
        public static final int TextAppearance_Compat_Notification_Title = 2132017685;
        public static final int Widget_Compat_NotificationActionContainer = 2132018047;
        public static final int Widget_Compat_NotificationActionText = 2132018048;

        private style() {
        }
    }

    public static final class styleable {
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_lStar = 4;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        public static final int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968630, 2130969279};
        public static final int[] FontFamily = {2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969141, 2130969151, 2130969152, 2130969153, 2130969978};
        public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int[] GradientColorItem = {16843173, 16844052};

        private styleable() {
        }
    }

    private R() {
    }
}
