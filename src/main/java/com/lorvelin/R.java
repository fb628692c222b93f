package com.lorvelin;

public final class R {

  private R() {
  }

  public static final class color {

    public static int primary = 2131100585;

    private color() {
    }
  }

  public static final class drawable {

    public static int app_ui_assets_newpatienticon = 2131230839;

    public static int app_ui_assets_nullvaluecell = 2131230840;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131230963;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131230964;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131230965;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131230966;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131230967;

    private drawable() {
    }
  }

  public static final class integer {

    public static int react_native_dev_server_port = 2131361862;

    private integer() {
    }
  }

  public static final class mipmap {

    public static int ic_launcher = 2131623936;

    private mipmap() {
    }
  }

  public static final class raw {

    public static int keep = 2131755008;

    private raw() {
    }
  }

  public static final class string {

    public static int BRANDING = 2131820544;

    public static int app_name = 2131820574;

    public static int react_native_dev_server_ip = 2131820789;

    public static int update_notification_body = 2131820811;

    public static int update_notification_channel_description = 2131820812;

    public static int update_notification_channel_name = 2131820813;

    public static int update_notification_title = 2131820814;

    private string() {
    }
  }

  public static final class style {

    public static int AppTheme = 2131886093;

    public static int Dialog_Theme = 2131886378;

    private style() {
    }
  }
}
