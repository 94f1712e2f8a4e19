package com.maning.mlkitscanner;

public final class R {
  private R() {}

  public static final class anim {
    public static int mn_scan_activity_bottom_in = 0x7f01002b;
    public static int mn_scan_activity_bottom_out = 0x7f01002c;

    private anim() {}
  }

  public static final class color {
    public static int mn_scan_viewfinder_laser = 0x7f050060;
    public static int mn_scan_viewfinder_laser_result_point = 0x7f050061;
    public static int mn_scan_viewfinder_laser_result_point_border = 0x7f050062;
    public static int mn_scan_viewfinder_mask = 0x7f050063;

    private color() {}
  }

  public static final class drawable {
    public static int icon_custom_back = 0x7f0600d1;
    public static int icon_custom_light_close = 0x7f0600d2;
    public static int icon_custom_light_open = 0x7f0600d3;
    public static int icon_custom_my_card = 0x7f0600d4;
    public static int icon_custom_photo = 0x7f0600d5;
    public static int icon_custom_record = 0x7f0600d6;
    public static int img = 0x7f0600de;
    public static int mn_icon_scan_close = 0x7f0600df;
    public static int mn_icon_scan_default_result_point_arrow = 0x7f0600e0;
    public static int mn_icon_scan_flash_light_off = 0x7f0600e1;
    public static int mn_icon_scan_flash_light_on = 0x7f0600e2;
    public static int mn_icon_scan_photo = 0x7f0600e3;
    public static int mn_scan_icon_thumb = 0x7f0600e4;
    public static int mn_scan_icon_zoom_in = 0x7f0600e5;
    public static int mn_scan_icon_zoom_out = 0x7f0600e6;
    public static int mn_scan_result_point_default = 0x7f0600e7;

    private drawable() {}
  }

  public static final class id {
    public static int action_menu_view = 0x7f070034;
    public static int btn_close = 0x7f070056;
    public static int btn_my_card = 0x7f07005a;
    public static int btn_photo = 0x7f07005b;
    public static int btn_scan_light = 0x7f07005e;
    public static int btn_scan_record = 0x7f07005f;
    public static int fakeStatusBar = 0x7f0700b2;
    public static int fakeStatusBar2 = 0x7f0700b3;
    public static int fl_result_point_root = 0x7f0700bd;
    public static int iv_back = 0x7f0700dd;
    public static int iv_photo = 0x7f0700de;
    public static int iv_point_arrow = 0x7f0700df;
    public static int iv_point_bg = 0x7f0700e0;
    public static int iv_scan_light = 0x7f0700e1;
    public static int iv_show_result = 0x7f0700e2;
    public static int ll_custom_view = 0x7f0700f2;
    public static int previewView = 0x7f07010f;
    public static int result_point_view = 0x7f07011c;
    public static int rl_act_root = 0x7f070121;
    public static int rl_default_menu = 0x7f070122;
    public static int rl_result_root = 0x7f070124;
    public static int rl_root = 0x7f070125;
    public static int title = 0x7f070174;
    public static int tv_cancle = 0x7f07017f;
    public static int tv_scan_light = 0x7f070189;
    public static int viewfinderView = 0x7f070197;

    private id() {}
  }

  public static final class layout {
    public static int layout_custom_view = 0x7f0a0050;
    public static int mn_scan_action_menu = 0x7f0a0051;
    public static int mn_scan_activity_scan_preview = 0x7f0a0052;
    public static int mn_scan_result_point_item_view = 0x7f0a0053;
    public static int mn_scan_result_point_view = 0x7f0a0054;

    private layout() {}
  }

  public static final class raw {
    public static int mn_scan_beep = 0x7f0d0000;

    private raw() {}
  }

  public static final class string {
    public static int mn_scan_camera_permission_denied = 0x7f0e0154;
    public static int mn_scan_cancel = 0x7f0e0155;
    public static int mn_scan_flash_off = 0x7f0e0156;
    public static int mn_scan_flash_on = 0x7f0e0157;
    public static int mn_scan_hint = 0x7f0e0158;
    public static int mn_scan_no_barcode_found = 0x7f0e0159;
    public static int mn_scan_ok = 0x7f0e015a;
    public static int mn_scan_photo = 0x7f0e015b;
    public static int mn_scan_result = 0x7f0e015c;
    public static int mn_scan_storage_permission_denied = 0x7f0e015d;

    private string() {}
  }

  public static final class style {
    public static int MNScanAnimation = 0x7f0f00ae;
    public static int MNScanCaptureTheme = 0x7f0f00af;

    private style() {}
  }
}
