package androidx.viewpager;

public final class R {

  private R() {
  }

  public static final class attr {

    public static int alpha = 2130968626;

    public static int font = 2130969150;

    public static int fontProviderAuthority = 2130969152;

    public static int fontProviderCerts = 2130969153;

    public static int fontProviderFetchStrategy = 2130969155;

    public static int fontProviderFetchTimeout = 2130969156;

    public static int fontProviderPackage = 2130969157;

    public static int fontProviderQuery = 2130969158;

    public static int fontStyle = 2130969160;

    public static int fontVariationSettings = 2130969161;

    public static int fontWeight = 2130969162;

    public static int ttcIndex = 2130969964;

    private attr() {
    }
  }

  public static final class color {

    public static int notification_action_color_filter = 2131100582;

    public static int notification_icon_bg_color = 2131100583;

    public static int ripple_material_light = 2131100595;

    public static int secondary_text_default_material_light = 2131100597;

    private color() {
    }
  }

  public static final class dimen {

    public static int compat_button_inset_horizontal_material = 2131165271;

    public static int compat_button_inset_vertical_material = 2131165272;

    public static int compat_button_padding_horizontal_material = 2131165273;

    public static int compat_button_padding_vertical_material = 2131165274;

    public static int compat_control_corner_material = 2131165275;

    public static int compat_notification_large_icon_max_height = 2131165276;

    public static int compat_notification_large_icon_max_width = 2131165277;

    public static int notification_action_icon_size = 2131166194;

    public static int notification_action_text_size = 2131166195;

    public static int notification_big_circle_margin = 2131166196;

    public static int notification_content_margin_start = 2131166197;

    public static int notification_large_icon_height = 2131166198;

    public static int notification_large_icon_width = 2131166199;

    public static int notification_main_column_padding_top = 2131166200;

    public static int notification_media_narrow_margin = 2131166201;

    public static int notification_right_icon_size = 2131166202;

    public static int notification_right_side_padding_top = 2131166203;

    public static int notification_small_icon_background_padding = 2131166204;

    public static int notification_small_icon_size_as_large = 2131166205;

    public static int notification_subtext_size = 2131166206;

    public static int notification_top_pad = 2131166207;

    public static int notification_top_pad_large_text = 2131166208;

    private dimen() {
    }
  }

  public static final class drawable {

    public static int notification_action_background = 2131230968;

    public static int notification_bg = 2131230969;

    public static int notification_bg_low = 2131230970;

    public static int notification_bg_low_normal = 2131230971;

    public static int notification_bg_low_pressed = 2131230972;

    public static int notification_bg_normal = 2131230973;

    public static int notification_bg_normal_pressed = 2131230974;

    public static int notification_icon_background = 2131230975;

    public static int notification_template_icon_bg = 2131230977;

    public static int notification_template_icon_low_bg = 2131230978;

    public static int notification_tile_bg = 2131230979;

    public static int notify_panel_notification_icon_bg = 2131230980;

    private drawable() {
    }
  }

  public static final class id {

    public static int action_container = 2131296327;

    public static int action_divider = 2131296329;

    public static int action_image = 2131296330;

    public static int action_text = 2131296336;

    public static int actions = 2131296337;

    public static int async = 2131296356;

    public static int blocking = 2131296373;

    public static int chronometer = 2131296396;

    public static int forever = 2131296494;

    public static int icon = 2131296515;

    public static int icon_group = 2131296516;

    public static int info = 2131296526;

    public static int italic = 2131296531;

    public static int line1 = 2131296542;

    public static int line3 = 2131296543;

    public static int normal = 2131296625;

    public static int notification_background = 2131296627;

    public static int notification_main_column = 2131296628;

    public static int notification_main_column_container = 2131296629;

    public static int right_icon = 2131296682;

    public static int right_side = 2131296683;

    public static int tag_transition_group = 2131296771;

    public static int tag_unhandled_key_event_manager = 2131296772;

    public static int tag_unhandled_key_listeners = 2131296773;

    public static int text = 2131296775;

    public static int text2 = 2131296776;

    public static int time = 2131296791;

    public static int title = 2131296792;

    private id() {
    }
  }

  public static final class integer {

    public static int status_bar_notification_info_maxnum = 2131361864;

    private integer() {
    }
  }

  public static final class layout {

    public static int notification_action = 2131492968;

    public static int notification_action_tombstone = 2131492969;

    public static int notification_template_custom_big = 2131492976;

    public static int notification_template_icon_group = 2131492977;

    public static int notification_template_part_chronometer = 2131492981;

    public static int notification_template_part_time = 2131492982;

    private layout() {
    }
  }

  public static final class string {

    public static int status_bar_notification_info_overflow = 2131820806;

    private string() {
    }
  }

  public static final class style {

    public static int TextAppearance_Compat_Notification = 2131886584;

    public static int TextAppearance_Compat_Notification_Info = 2131886585;

    public static int TextAppearance_Compat_Notification_Line2 = 2131886587;

    public static int TextAppearance_Compat_Notification_Time = 2131886590;

    public static int TextAppearance_Compat_Notification_Title = 2131886592;

    public static int Widget_Compat_NotificationActionContainer = 2131887006;

    public static int Widget_Compat_NotificationActionText = 2131887007;

    private style() {
    }
  }

  public static final class styleable {

    public static int ColorStateListItem_android_color = 0;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_alpha = 3;

    public static int ColorStateListItem_lStar = 4;

    public static int FontFamilyFont_android_font = 0;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int FontFamily_fontProviderAuthority = 0;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFallbackQuery = 2;

    public static int FontFamily_fontProviderFetchStrategy = 3;

    public static int FontFamily_fontProviderFetchTimeout = 4;

    public static int FontFamily_fontProviderPackage = 5;

    public static int FontFamily_fontProviderQuery = 6;

    public static int FontFamily_fontProviderSystemFontFamily = 7;

    public static int GradientColorItem_android_color = 0;

    public static int GradientColorItem_android_offset = 1;

    public static int GradientColor_android_startColor = 0;

    public static int GradientColor_android_endColor = 1;

    public static int GradientColor_android_type = 2;

    public static int GradientColor_android_centerX = 3;

    public static int GradientColor_android_centerY = 4;

    public static int GradientColor_android_gradientRadius = 5;

    public static int GradientColor_android_tileMode = 6;

    public static int GradientColor_android_centerColor = 7;

    public static int GradientColor_android_startX = 8;

    public static int GradientColor_android_startY = 9;

    public static int GradientColor_android_endX = 10;

    public static int GradientColor_android_endY = 11;

    public static int[] ColorStateListItem;

    public static int[] FontFamily;

    public static int[] FontFamilyFont;

    public static int[] GradientColor;

    public static int[] GradientColorItem;
    static {
      ColorStateListItem = new int[]{
        16843173, 16843551, 16844359, 2130968626, 2130969271
      };
      FontFamily = new int[]{
        2130969152, 2130969153, 2130969154, 2130969155, 2130969156,
        2130969157, 2130969158, 2130969159
      };
      FontFamilyFont = new int[]{
        16844082, 16844083, 16844095, 16844143, 16844144,
        2130969150, 2130969160, 2130969161, 2130969162, 2130969964
      };
      GradientColor = new int[]{
        16843165, 16843166, 16843169, 16843170, 16843171,
        16843172, 16843265, 16843275, 16844048, 16844049,
        16844050, 16844051
      };
      GradientColorItem = new int[]{
        16843173, 16844052
      };
    }

    private styleable() {
    }
  }
}
