package com.miverio.flutter_image_compress;

public final class R {
  private R() {}

  public static final class anim {
    public static final int fragment_fast_out_extra_slow_in = 2130771996;

    private anim() {}
  }

  public static final class animator {
    public static final int fragment_close_enter = 2130837507;

    public static final int fragment_close_exit = 2130837508;

    public static final int fragment_fade_enter = 2130837509;

    public static final int fragment_fade_exit = 2130837510;

    public static final int fragment_open_enter = 2130837511;

    public static final int fragment_open_exit = 2130837512;

    private animator() {}
  }

  public static final class attr {
    public static final int activityAction = 2130968615;

    public static final int activityName = 2130968617;

    public static final int alpha = 2130968630;

    public static final int alwaysExpand = 2130968633;

    public static final int animationBackgroundColor = 2130968639;

    public static final int clearTop = 2130968827;

    public static final int finishPrimaryWithPlaceholder = 2130969103;

    public static final int finishPrimaryWithSecondary = 2130969104;

    public static final int finishSecondaryWithPrimary = 2130969105;

    public static final int font = 2130969141;

    public static final int fontProviderAuthority = 2130969143;

    public static final int fontProviderCerts = 2130969144;

    public static final int fontProviderFetchStrategy = 2130969146;

    public static final int fontProviderFetchTimeout = 2130969147;

    public static final int fontProviderPackage = 2130969148;

    public static final int fontProviderQuery = 2130969149;

    public static final int fontProviderSystemFontFamily = 2130969150;

    public static final int fontStyle = 2130969151;

    public static final int fontVariationSettings = 2130969152;

    public static final int fontWeight = 2130969153;

    public static final int lStar = 2130969279;

    public static final int nestedScrollViewStyle = 2130969533;

    public static final int placeholderActivityName = 2130969577;

    public static final int primaryActivityName = 2130969606;

    public static final int queryPatterns = 2130969616;

    public static final int secondaryActivityAction = 2130969658;

    public static final int secondaryActivityName = 2130969659;

    public static final int shortcutMatchRequired = 2130969681;

    public static final int splitLayoutDirection = 2130969724;

    public static final int splitMaxAspectRatioInLandscape = 2130969725;

    public static final int splitMaxAspectRatioInPortrait = 2130969726;

    public static final int splitMinHeightDp = 2130969727;

    public static final int splitMinSmallestWidthDp = 2130969728;

    public static final int splitMinWidthDp = 2130969729;

    public static final int splitRatio = 2130969730;

    public static final int stickyPlaceholder = 2130969761;

    public static final int tag = 2130969824;

    public static final int ttcIndex = 2130969978;

    private attr() {}
  }

  public static final class color {
    public static final int androidx_core_ripple_material_light = 2131099678;

    public static final int androidx_core_secondary_text_default_material_light = 2131099679;

    public static final int call_notification_answer_color = 2131099699;

    public static final int call_notification_decline_color = 2131099700;

    public static final int notification_action_color_filter = 2131100444;

    public static final int notification_icon_bg_color = 2131100445;

    public static final int ripple_material_light = 2131100460;

    public static final int secondary_text_default_material_light = 2131100462;

    private color() {}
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

    private dimen() {}
  }

  public static final class drawable {
    public static final int ic_call_answer = 2131230994;

    public static final int ic_call_answer_low = 2131230995;

    public static final int ic_call_answer_video = 2131230996;

    public static final int ic_call_answer_video_low = 2131230997;

    public static final int ic_call_decline = 2131230998;

    public static final int ic_call_decline_low = 2131230999;

    public static final int notification_action_background = 2131231108;

    public static final int notification_bg = 2131231109;

    public static final int notification_bg_low = 2131231110;

    public static final int notification_bg_low_normal = 2131231111;

    public static final int notification_bg_low_pressed = 2131231112;

    public static final int notification_bg_normal = 2131231113;

    public static final int notification_bg_normal_pressed = 2131231114;

    public static final int notification_icon_background = 2131231115;

    public static final int notification_oversize_large_icon_bg = 2131231116;

    public static final int notification_template_icon_bg = 2131231117;

    public static final int notification_template_icon_low_bg = 2131231118;

    public static final int notification_tile_bg = 2131231119;

    public static final int notify_panel_notification_icon_bg = 2131231120;

    private drawable() {}
  }

  public static final class id {
    public static final int accessibility_action_clickable_span = 2131361807;

    public static final int accessibility_custom_action_0 = 2131361808;

    public static final int accessibility_custom_action_1 = 2131361809;

    public static final int accessibility_custom_action_10 = 2131361810;

    public static final int accessibility_custom_action_11 = 2131361811;

    public static final int accessibility_custom_action_12 = 2131361812;

    public static final int accessibility_custom_action_13 = 2131361813;

    public static final int accessibility_custom_action_14 = 2131361814;

    public static final int accessibility_custom_action_15 = 2131361815;

    public static final int accessibility_custom_action_16 = 2131361816;

    public static final int accessibility_custom_action_17 = 2131361817;

    public static final int accessibility_custom_action_18 = 2131361818;

    public static final int accessibility_custom_action_19 = 2131361819;

    public static final int accessibility_custom_action_2 = 2131361820;

    public static final int accessibility_custom_action_20 = 2131361821;

    public static final int accessibility_custom_action_21 = 2131361822;

    public static final int accessibility_custom_action_22 = 2131361823;

    public static final int accessibility_custom_action_23 = 2131361824;

    public static final int accessibility_custom_action_24 = 2131361825;

    public static final int accessibility_custom_action_25 = 2131361826;

    public static final int accessibility_custom_action_26 = 2131361827;

    public static final int accessibility_custom_action_27 = 2131361828;

    public static final int accessibility_custom_action_28 = 2131361829;

    public static final int accessibility_custom_action_29 = 2131361830;

    public static final int accessibility_custom_action_3 = 2131361831;

    public static final int accessibility_custom_action_30 = 2131361832;

    public static final int accessibility_custom_action_31 = 2131361833;

    public static final int accessibility_custom_action_4 = 2131361834;

    public static final int accessibility_custom_action_5 = 2131361835;

    public static final int accessibility_custom_action_6 = 2131361836;

    public static final int accessibility_custom_action_7 = 2131361837;

    public static final int accessibility_custom_action_8 = 2131361838;

    public static final int accessibility_custom_action_9 = 2131361839;

    public static final int action_container = 2131361851;

    public static final int action_divider = 2131361853;

    public static final int action_image = 2131361854;

    public static final int action_text = 2131361860;

    public static final int actions = 2131361862;

    public static final int adjacent = 2131361866;

    public static final int always = 2131361873;

    public static final int alwaysAllow = 2131361874;

    public static final int alwaysDisallow = 2131361875;

    public static final int androidx_window_activity_scope = 2131361876;

    public static final int async = 2131361884;

    public static final int blocking = 2131361898;

    public static final int bottomToTop = 2131361900;

    public static final int chronometer = 2131361932;

    public static final int dialog_button = 2131361977;

    public static final int edit_text_id = 2131362000;

    public static final int forever = 2131362091;

    public static final int fragment_container_view_tag = 2131362092;

    public static final int hide_ime_id = 2131362111;

    public static final int icon = 2131362117;

    public static final int icon_group = 2131362119;

    public static final int info = 2131362137;

    public static final int italic = 2131362141;

    public static final int line1 = 2131362191;

    public static final int line3 = 2131362192;

    public static final int locale = 2131362201;

    public static final int ltr = 2131362202;

    public static final int never = 2131362286;

    public static final int normal = 2131362292;

    public static final int notification_background = 2131362294;

    public static final int notification_main_column = 2131362295;

    public static final int notification_main_column_container = 2131362296;

    public static final int report_drawn = 2131362357;

    public static final int right_icon = 2131362361;

    public static final int right_side = 2131362362;

    public static final int rtl = 2131362370;

    public static final int special_effects_controller_view_tag = 2131362419;

    public static final int tag_accessibility_actions = 2131362448;

    public static final int tag_accessibility_clickable_spans = 2131362449;

    public static final int tag_accessibility_heading = 2131362450;

    public static final int tag_accessibility_pane_title = 2131362451;

    public static final int tag_on_apply_window_listener = 2131362453;

    public static final int tag_on_receive_content_listener = 2131362454;

    public static final int tag_on_receive_content_mime_types = 2131362455;

    public static final int tag_screen_reader_focusable = 2131362456;

    public static final int tag_state_description = 2131362457;

    public static final int tag_transition_group = 2131362459;

    public static final int tag_unhandled_key_event_manager = 2131362460;

    public static final int tag_unhandled_key_listeners = 2131362461;

    public static final int tag_window_insets_animation_callback = 2131362462;

    public static final int text = 2131362463;

    public static final int text2 = 2131362464;

    public static final int time = 2131362483;

    public static final int title = 2131362485;

    public static final int topToBottom = 2131362492;

    public static final int view_tree_lifecycle_owner = 2131362565;

    public static final int view_tree_on_back_pressed_dispatcher_owner = 2131362567;

    public static final int view_tree_saved_state_registry_owner = 2131362568;

    public static final int view_tree_view_model_store_owner = 2131362569;

    public static final int visible_removing_fragment_view_tag = 2131362573;

    private id() {}
  }

  public static final class integer {
    public static final int status_bar_notification_info_maxnum = 2131427401;

    private integer() {}
  }

  public static final class layout {
    public static final int custom_dialog = 2131558439;

    public static final int ime_base_split_test_activity = 2131558481;

    public static final int ime_secondary_split_test_activity = 2131558482;

    public static final int notification_action = 2131558555;

    public static final int notification_action_tombstone = 2131558556;

    public static final int notification_template_custom_big = 2131558563;

    public static final int notification_template_icon_group = 2131558564;

    public static final int notification_template_part_chronometer = 2131558568;

    public static final int notification_template_part_time = 2131558569;

    private layout() {}
  }

  public static final class string {
    public static final int androidx_startup = 2131951711;

    public static final int call_notification_answer_action = 2131951724;

    public static final int call_notification_answer_video_action = 2131951725;

    public static final int call_notification_decline_action = 2131951726;

    public static final int call_notification_hang_up_action = 2131951727;

    public static final int call_notification_incoming_text = 2131951728;

    public static final int call_notification_ongoing_text = 2131951729;

    public static final int call_notification_screening_text = 2131951730;

    public static final int status_bar_notification_info_overflow = 2131952107;

    private string() {}
  }

  public static final class style {
    public static final int TextAppearance_Compat_Notification = 2132017677;

    public static final int TextAppearance_Compat_Notification_Info = 2132017678;

    public static final int TextAppearance_Compat_Notification_Line2 = 2132017680;

    public static final int TextAppearance_Compat_Notification_Time = 2132017683;

    public static final int TextAppearance_Compat_Notification_Title = 2132017685;

    public static final int Widget_Compat_NotificationActionContainer = 2132018047;

    public static final int Widget_Compat_NotificationActionText = 2132018048;

    private style() {}
  }

  public static final class styleable {
    public static final int ActivityFilter_activityAction = 0;

    public static final int ActivityFilter_activityName = 1;

    public static final int ActivityRule_alwaysExpand = 0;

    public static final int ActivityRule_tag = 1;

    public static final int Capability_queryPatterns = 0;

    public static final int Capability_shortcutMatchRequired = 1;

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

    public static final int FragmentContainerView_android_name = 0;

    public static final int FragmentContainerView_android_tag = 1;

    public static final int Fragment_android_id = 1;

    public static final int Fragment_android_name = 0;

    public static final int Fragment_android_tag = 2;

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

    public static final int SplitPairFilter_primaryActivityName = 0;

    public static final int SplitPairFilter_secondaryActivityAction = 1;

    public static final int SplitPairFilter_secondaryActivityName = 2;

    public static final int SplitPairRule_animationBackgroundColor = 0;

    public static final int SplitPairRule_clearTop = 1;

    public static final int SplitPairRule_finishPrimaryWithSecondary = 2;

    public static final int SplitPairRule_finishSecondaryWithPrimary = 3;

    public static final int SplitPairRule_splitLayoutDirection = 4;

    public static final int SplitPairRule_splitMaxAspectRatioInLandscape = 5;

    public static final int SplitPairRule_splitMaxAspectRatioInPortrait = 6;

    public static final int SplitPairRule_splitMinHeightDp = 7;

    public static final int SplitPairRule_splitMinSmallestWidthDp = 8;

    public static final int SplitPairRule_splitMinWidthDp = 9;

    public static final int SplitPairRule_splitRatio = 10;

    public static final int SplitPairRule_tag = 11;

    public static final int SplitPlaceholderRule_animationBackgroundColor = 0;

    public static final int SplitPlaceholderRule_finishPrimaryWithPlaceholder = 1;

    public static final int SplitPlaceholderRule_placeholderActivityName = 2;

    public static final int SplitPlaceholderRule_splitLayoutDirection = 3;

    public static final int SplitPlaceholderRule_splitMaxAspectRatioInLandscape = 4;

    public static final int SplitPlaceholderRule_splitMaxAspectRatioInPortrait = 5;

    public static final int SplitPlaceholderRule_splitMinHeightDp = 6;

    public static final int SplitPlaceholderRule_splitMinSmallestWidthDp = 7;

    public static final int SplitPlaceholderRule_splitMinWidthDp = 8;

    public static final int SplitPlaceholderRule_splitRatio = 9;

    public static final int SplitPlaceholderRule_stickyPlaceholder = 10;

    public static final int SplitPlaceholderRule_tag = 11;

    public static final int[] ActivityFilter = {
      2130968615, 2130968617
    };

    public static final int[] ActivityRule = {
      2130968633, 2130969824
    };

    public static final int[] Capability = {
      2130969616, 2130969681
    };

    public static final int[] ColorStateListItem = {
      16843173, 16843551, 16844359, 2130968630, 2130969279
    };

    public static final int[] FontFamily = {
      2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148,
      2130969149, 2130969150
    };

    public static final int[] FontFamilyFont = {
      16844082, 16844083, 16844095, 16844143, 16844144, 2130969141, 2130969151,
      2130969152, 2130969153, 2130969978
    };

    public static final int[] Fragment = {
      16842755, 16842960, 16842961
    };

    public static final int[] FragmentContainerView = {
      16842755, 16842961
    };

    public static final int[] GradientColor = {
      16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
      16843275, 16844048, 16844049, 16844050, 16844051
    };

    public static final int[] GradientColorItem = {
      16843173, 16844052
    };

    public static final int[] SplitPairFilter = {
      2130969606, 2130969658, 2130969659
    };

    public static final int[] SplitPairRule = {
      2130968639, 2130968827, 2130969104, 2130969105, 2130969724, 2130969725,
      2130969726, 2130969727, 2130969728, 2130969729, 2130969730, 2130969824
    };

    public static final int[] SplitPlaceholderRule = {
      2130968639, 2130969103, 2130969577, 2130969724, 2130969725, 2130969726,
      2130969727, 2130969728, 2130969729, 2130969730, 2130969761, 2130969824
    };

    private styleable() {}
  }
}
