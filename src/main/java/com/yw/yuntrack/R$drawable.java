package com.yw.yuntrack;

/**
 * Holds the integer IDs for every drawable resource in the package. Each value has the form
 * 0x7fTTEEEE: 0x7f is the application package, TT is the resource type (0x06 for drawables here),
 * and EEEE is the entry index. For example, 0x7f0600c1 is package 0x7f, type 0x06, entry 0xc1 =
 * 193. Entries are numbered in name order starting at 0. Adding, removing or renaming any drawable
 * renumbers every entry after it. Code must therefore refer to these fields by name and never
 * store the raw numbers in preferences, databases or network messages, because a stored number can
 * point at a different image after the next build. The private constructor means the class only
 * provides its static fields.
 */
public final class R$drawable {
  /**
   * The first entry has index 0. The last field, zoom_out_pressed at 0x7f060169, has index 361, so
   * the table holds 362 drawables. These are compile-time constants, so any code that uses them
   * keeps the number baked in until it is rebuilt.
   */
  public static final int add_normal=0x7f060000;
  public static final int add_pressed=0x7f060001;
  public static final int audio_head=0x7f060002;
  public static final int audio_left_normal=0x7f060003;
  public static final int audio_left_pressed=0x7f060004;
  public static final int audio_voice_left_a=0x7f060005;
  public static final int audio_voice_left_b=0x7f060006;
  public static final int audio_voice_left_c=0x7f060007;
  public static final int back_normal=0x7f060008;
  public static final int back_pressed=0x7f060009;
  public static final int before=0x7f06000a;
  public static final int bg_audio_left=0x7f06000b;
  public static final int bg_black_transparent=0x7f06000c;
  public static final int bg_btn_blue_r=0x7f06000d;
  public static final int bg_btn_gray_r=0x7f06000e;
  public static final int bg_btn_red_r=0x7f06000f;
  public static final int bg_btn_transparent=0x7f060010;
  public static final int bg_btn_white_c=0x7f060011;
  public static final int bg_btn_white_grey=0x7f060012;
  public static final int bg_btn_white_r=0x7f060013;
  public static final int bg_btn_white_t_r=0x7f060014;
  public static final int bg_circle_blue=0x7f060015;
  public static final int bg_circle_blue_light=0x7f060016;
  public static final int bg_circle_blue_line=0x7f060017;
  public static final int bg_circle_grey=0x7f060018;
  public static final int bg_circle_withe=0x7f060019;
  public static final int bg_dialog=0x7f06001a;
  public static final int bg_distance=0x7f06001b;
  public static final int bg_et=0x7f06001c;
  public static final int bg_grey=0x7f06001d;
  public static final int bg_infowindow=0x7f06001e;
  public static final int bg_loading=0x7f06001f;
  /**
   * The _a to _d variants of bg_loading, bg_login, bg_top and cb_style each take their own
   * consecutive index after the base name, because the suffix sorts directly after it. Inserting
   * an _e variant shifts every drawable named after it.
   */
  public static final int bg_loading_a=0x7f060020;
  public static final int bg_loading_b=0x7f060021;
  public static final int bg_loading_c=0x7f060022;
  public static final int bg_loading_d=0x7f060023;
  public static final int bg_login=0x7f060024;
  public static final int bg_login_a=0x7f060025;
  public static final int bg_login_b=0x7f060026;
  public static final int bg_login_c=0x7f060027;
  public static final int bg_login_d=0x7f060028;
  public static final int bg_mtoast=0x7f060029;
  public static final int bg_time_grey=0x7f06002a;
  public static final int bg_top=0x7f06002b;
  public static final int bg_top_a=0x7f06002c;
  public static final int bg_top_b=0x7f06002d;
  public static final int bg_top_c=0x7f06002e;
  public static final int bg_top_d=0x7f06002f;
  public static final int bg_white_r=0x7f060030;
  public static final int btn_add=0x7f060031;
  public static final int btn_back=0x7f060032;
  public static final int btn_close=0x7f060033;
  public static final int btn_confirm=0x7f060034;
  public static final int btn_delete=0x7f060035;
  public static final int btn_device_list=0x7f060036;
  public static final int btn_edit=0x7f060037;
  public static final int btn_location_device=0x7f060038;
  public static final int btn_location_md=0x7f060039;
  public static final int btn_location_me=0x7f06003a;
  public static final int btn_lock=0x7f06003b;
  public static final int btn_map_switch=0x7f06003c;
  public static final int btn_msg=0x7f06003d;
  public static final int btn_msg_list=0x7f06003e;
  public static final int btn_navi=0x7f06003f;
  public static final int btn_panorma=0x7f060040;
  public static final int btn_refresh=0x7f060041;
  public static final int btn_refresh_a=0x7f060042;
  public static final int btn_request_location=0x7f060043;
  public static final int btn_save=0x7f060044;
  public static final int btn_search=0x7f060045;
  public static final int btn_search_address=0x7f060046;
  public static final int btn_setting=0x7f060047;
  public static final int btn_setting_a=0x7f060048;
  public static final int btn_share=0x7f060049;
  public static final int btn_share_a=0x7f06004a;
  public static final int btn_zoom_in=0x7f06004b;
  public static final int btn_zoom_out=0x7f06004c;
  public static final int calendar_bg_tag=0x7f06004d;
  public static final int calendar_date_focused=0x7f06004e;
  public static final int calendar_day_bg=0x7f06004f;
  public static final int cb_amap=0x7f060050;
  public static final int cb_baidu=0x7f060051;
  public static final int cb_circle_blue=0x7f060052;
  public static final int cb_circle_grey=0x7f060053;
  public static final int cb_circle_grey_normal=0x7f060054;
  public static final int cb_circle_grey_pressed=0x7f060055;
  public static final int cb_circle_normal=0x7f060056;
  public static final int cb_circle_pressed=0x7f060057;
  public static final int cb_circle_t_w=0x7f060058;
  public static final int cb_follow=0x7f060059;
  public static final int cb_google=0x7f06005a;
  public static final int cb_green=0x7f06005b;
  public static final int cb_green_normal=0x7f06005c;
  public static final int cb_green_pressed=0x7f06005d;
  public static final int cb_is_select=0x7f06005e;
  public static final int cb_is_select_pressed=0x7f06005f;
  public static final int cb_map_type=0x7f060060;
  public static final int cb_more=0x7f060061;
  public static final int cb_more_normal=0x7f060062;
  public static final int cb_more_null=0x7f060063;
  public static final int cb_more_pressed=0x7f060064;
  public static final int cb_play_stop=0x7f060065;
  public static final int cb_rectangle_blue=0x7f060066;
  public static final int cb_rectangle_blue_normal=0x7f060067;
  public static final int cb_rectangle_blue_pressed=0x7f060068;
  public static final int cb_square=0x7f060069;
  public static final int cb_square_normal=0x7f06006a;
  public static final int cb_square_null=0x7f06006b;
  public static final int cb_square_pressed=0x7f06006c;
  public static final int cb_style=0x7f06006d;
  public static final int cb_style_a=0x7f06006e;
  public static final int cb_style_b=0x7f06006f;
  public static final int cb_style_c=0x7f060070;
  public static final int cb_style_d=0x7f060071;
  public static final int ccbj_icon=0x7f060072;
  public static final int cf_icon=0x7f060073;
  public static final int clear_normal=0x7f060074;
  public static final int clear_pressed=0x7f060075;
  public static final int close_normal=0x7f060076;
  public static final int close_pressed=0x7f060077;
  /**
   * The common_* entries and the googleg_* entries are drawables supplied by the Google Play
   * services library. They are merged into this table and numbered by name alongside the app's own
   * images. A library update that adds or drops one of them renumbers the app's own drawables too.
   */
  public static final int common_full_open_on_phone=0x7f060078;
  /**
   * Names ending in _focused, _normal, _pressed and _disabled sit next to a base name with no
   * suffix, such as common_google_signin_btn_icon_dark here. Each variant still has its own
   * distinct ID. Loading the base name and loading a variant are not interchangeable.
   */
  public static final int common_google_signin_btn_icon_dark=0x7f060079;
  public static final int common_google_signin_btn_icon_dark_focused=0x7f06007a;
  public static final int common_google_signin_btn_icon_dark_normal=0x7f06007b;
  public static final int common_google_signin_btn_icon_dark_normal_background=0x7f06007c;
  public static final int common_google_signin_btn_icon_disabled=0x7f06007d;
  public static final int common_google_signin_btn_icon_light=0x7f06007e;
  public static final int common_google_signin_btn_icon_light_focused=0x7f06007f;
  public static final int common_google_signin_btn_icon_light_normal=0x7f060080;
  public static final int common_google_signin_btn_icon_light_normal_background=0x7f060081;
  public static final int common_google_signin_btn_text_dark=0x7f060082;
  public static final int common_google_signin_btn_text_dark_focused=0x7f060083;
  public static final int common_google_signin_btn_text_dark_normal=0x7f060084;
  public static final int common_google_signin_btn_text_dark_normal_background=0x7f060085;
  public static final int common_google_signin_btn_text_disabled=0x7f060086;
  public static final int common_google_signin_btn_text_light=0x7f060087;
  public static final int common_google_signin_btn_text_light_focused=0x7f060088;
  public static final int common_google_signin_btn_text_light_normal=0x7f060089;
  public static final int common_google_signin_btn_text_light_normal_background=0x7f06008a;
  public static final int delete_normal=0x7f06008b;
  public static final int delete_pressed=0x7f06008c;
  public static final int device_list_normal=0x7f06008d;
  public static final int device_list_pressed=0x7f06008e;
  public static final int drawer_shadow=0x7f06008f;
  public static final int dsggps_icon=0x7f060090;
  public static final int dskgps_icon=0x7f060091;
  public static final int dssc_icon=0x7f060092;
  public static final int dyd_icon=0x7f060093;
  public static final int edit_normal=0x7f060094;
  public static final int edit_pressed=0x7f060095;
  public static final int end_point=0x7f060096;
  public static final int entry_off=0x7f060097;
  public static final int entry_on=0x7f060098;
  public static final int et_clear=0x7f060099;
  public static final int exit_off=0x7f06009a;
  public static final int exit_on=0x7f06009b;
  public static final int fence_center=0x7f06009c;
  public static final int gbgz_icon=0x7f06009d;
  public static final int googleg_disabled_color_18=0x7f06009e;
  public static final int googleg_standard_color_18=0x7f06009f;
  public static final int gzms_icon=0x7f0600a0;
  public static final int head_empty=0x7f0600a1;
  public static final int hfcc_icon=0x7f0600a2;
  public static final int hfyd_icon=0x7f0600a3;
  public static final int history_point=0x7f0600a4;
  public static final int ic_address=0x7f0600a5;
  public static final int ic_alarm=0x7f0600a6;
  public static final int ic_amap_normal=0x7f0600a7;
  public static final int ic_amap_pressed=0x7f0600a8;
  public static final int ic_baidu_normal=0x7f0600a9;
  public static final int ic_baidu_pressed=0x7f0600aa;
  public static final int ic_change_pwd=0x7f0600ab;
  public static final int ic_check_upgrade=0x7f0600ac;
  public static final int ic_command=0x7f0600ad;
  public static final int ic_company=0x7f0600ae;
  /**
   * ic_confirm_noraml and the following ic_confirm_normal are two separate resources with two
   * different IDs (0xaf and 0xb0). Changing a reference from one name to the other changes which
   * image loads. Removing either one shifts every later index.
   */
  public static final int ic_confirm_noraml=0x7f0600af;
  public static final int ic_confirm_normal=0x7f0600b0;
  public static final int ic_confirm_pressed=0x7f0600b1;
  public static final int ic_contacts=0x7f0600b2;
  public static final int ic_default=0x7f0600b3;
  public static final int ic_device_info=0x7f0600b4;
  public static final int ic_device_instructions=0x7f0600b5;
  public static final int ic_device_msg=0x7f0600b6;
  public static final int ic_device_offline=0x7f0600b7;
  public static final int ic_device_online=0x7f0600b8;
  public static final int ic_device_sport=0x7f0600b9;
  public static final int ic_device_static=0x7f0600ba;
  public static final int ic_email=0x7f0600bb;
  public static final int ic_fence=0x7f0600bc;
  public static final int ic_follow=0x7f0600bd;
  public static final int ic_google_normal=0x7f0600be;
  public static final int ic_google_pressed=0x7f0600bf;
  public static final int ic_home=0x7f0600c0;
  public static final int ic_launcher=0x7f0600c1;
  public static final int ic_login_id=0x7f0600c2;
  public static final int ic_manufacturer=0x7f0600c3;
  public static final int ic_msg_num=0x7f0600c4;
  public static final int ic_noti=0x7f0600c5;
  public static final int ic_null=0x7f0600c6;
  public static final int ic_other=0x7f0600c7;
  public static final int ic_outline_map=0x7f0600c8;
  public static final int ic_panorma_normal=0x7f0600c9;
  public static final int ic_panorma_pressed=0x7f0600ca;
  public static final int ic_pay=0x7f0600cb;
  public static final int ic_phone_no=0x7f0600cc;
  public static final int ic_pwd=0x7f0600cd;
  public static final int ic_report=0x7f0600ce;
  public static final int ic_server=0x7f0600cf;
  public static final int ic_setting_normal=0x7f0600d0;
  public static final int ic_setting_pressed=0x7f0600d1;
  public static final int ic_share_a_normal=0x7f0600d2;
  public static final int ic_share_a_pressed=0x7f0600d3;
  public static final int ic_share_normal=0x7f0600d4;
  public static final int ic_share_pressed=0x7f0600d5;
  public static final int ic_style=0x7f0600d6;
  public static final int ic_trailer=0x7f0600d7;
  public static final int ic_unfollow=0x7f0600d8;
  public static final int ic_user=0x7f0600d9;
  public static final int ic_user_info=0x7f0600da;
  public static final int jtth_icon=0x7f0600db;
  public static final int kqgz_icon=0x7f0600dc;
  public static final int left_white=0x7f0600dd;
  public static final int location_device_normal=0x7f0600de;
  public static final int location_device_pressed=0x7f0600df;
  public static final int location_md_normal=0x7f0600e0;
  public static final int location_md_pressed=0x7f0600e1;
  public static final int location_me_normal=0x7f0600e2;
  public static final int location_me_pressed=0x7f0600e3;
  public static final int lock_normal=0x7f0600e4;
  public static final int lock_pressed=0x7f0600e5;
  public static final int logo=0x7f0600e6;
  public static final int logo_a=0x7f0600e7;
  public static final int lxjh_icon=0x7f0600e8;
  public static final int ly_icon=0x7f0600e9;
  /**
   * The eight m_offline_* direction icons, and the m_sport_* and m_static_* sets below them, are
   * ordered by name (e, n, ne, nw, s, se, sw, w), not by compass bearing. Code that picks an arrow
   * from a heading cannot add an offset to m_offline_e in clockwise order. It has to map each
   * direction to its named field.
   */
  public static final int m_offline_e=0x7f0600ea;
  public static final int m_offline_n=0x7f0600eb;
  public static final int m_offline_ne=0x7f0600ec;
  public static final int m_offline_nw=0x7f0600ed;
  public static final int m_offline_s=0x7f0600ee;
  public static final int m_offline_se=0x7f0600ef;
  public static final int m_offline_sw=0x7f0600f0;
  public static final int m_offline_w=0x7f0600f1;
  /**
   * The m_sport_* set starts exactly 8 entries after m_offline_* (0xf2 - 0xea = 8), and m_static_*
   * starts 8 after that (0xfa). This spacing holds only while no drawable whose name sorts between
   * these sets is added. Arithmetic between sets is therefore not a stable rule.
   */
  public static final int m_sport_e=0x7f0600f2;
  public static final int m_sport_n=0x7f0600f3;
  public static final int m_sport_ne=0x7f0600f4;
  public static final int m_sport_nw=0x7f0600f5;
  public static final int m_sport_s=0x7f0600f6;
  public static final int m_sport_se=0x7f0600f7;
  public static final int m_sport_sw=0x7f0600f8;
  public static final int m_sport_w=0x7f0600f9;
  public static final int m_static_e=0x7f0600fa;
  public static final int m_static_n=0x7f0600fb;
  public static final int m_static_ne=0x7f0600fc;
  public static final int m_static_nw=0x7f0600fd;
  public static final int m_static_s=0x7f0600fe;
  public static final int m_static_se=0x7f0600ff;
  public static final int m_static_sw=0x7f060100;
  public static final int m_static_w=0x7f060101;
  public static final int map_switch_normal=0x7f060102;
  public static final int map_switch_pressed=0x7f060103;
  public static final int map_type_normal=0x7f060104;
  public static final int map_type_pressed=0x7f060105;
  public static final int midd_point=0x7f060106;
  public static final int more_left=0x7f060107;
  public static final int more_right=0x7f060108;
  public static final int mr_icon=0x7f060109;
  public static final int msg_list_normal=0x7f06010a;
  public static final int msg_list_pressed=0x7f06010b;
  public static final int msg_normal=0x7f06010c;
  public static final int msg_pressed=0x7f06010d;
  public static final int navi_normal=0x7f06010e;
  public static final int navi_pressed=0x7f06010f;
  public static final int next=0x7f060110;
  /**
   * The notification_* and notify_panel_* entries follow the same name-order numbering as the
   * rest. Their IDs are valid only inside this package's resource table and cannot be used to look
   * up resources in another package.
   */
  public static final int notification_action_background=0x7f060111;
  public static final int notification_bg=0x7f060112;
  public static final int notification_bg_low=0x7f060113;
  public static final int notification_bg_low_normal=0x7f060114;
  public static final int notification_bg_low_pressed=0x7f060115;
  public static final int notification_bg_normal=0x7f060116;
  public static final int notification_bg_normal_pressed=0x7f060117;
  public static final int notification_icon_background=0x7f060118;
  public static final int notification_template_icon_bg=0x7f060119;
  public static final int notification_template_icon_low_bg=0x7f06011a;
  public static final int notification_tile_bg=0x7f06011b;
  public static final int notify_panel_notification_icon_bg=0x7f06011c;
  public static final int phone_point=0x7f06011d;
  public static final int pic_logo=0x7f06011e;
  public static final int pic_logo2=0x7f06011f;
  public static final int play=0x7f060120;
  public static final int poi=0x7f060121;
  public static final int point=0x7f060122;
  public static final int pop_offline=0x7f060123;
  public static final int pop_sport=0x7f060124;
  public static final int pop_static=0x7f060125;
  /**
   * progress_1 through progress_8 are currently contiguous (0x126 to 0x12d). They are numbered in
   * name order, so a progress_10 would sort between progress_1 and progress_2 and break any loop
   * that steps through the frames by adding 1 to the ID.
   */
  public static final int progress_1=0x7f060126;
  public static final int progress_2=0x7f060127;
  public static final int progress_3=0x7f060128;
  public static final int progress_4=0x7f060129;
  public static final int progress_5=0x7f06012a;
  public static final int progress_6=0x7f06012b;
  public static final int progress_7=0x7f06012c;
  public static final int progress_8=0x7f06012d;
  public static final int progress_normal=0x7f06012e;
  public static final int progress_pressed=0x7f06012f;
  public static final int qqhm_icon=0x7f060130;
  public static final int recharge_fail=0x7f060131;
  public static final int recharge_success=0x7f060132;
  public static final int refresh_a_normal=0x7f060133;
  public static final int refresh_a_pressed=0x7f060134;
  public static final int refresh_normal=0x7f060135;
  public static final int refresh_pressed=0x7f060136;
  public static final int request_normal=0x7f060137;
  public static final int request_pressed=0x7f060138;
  public static final int right_white=0x7f060139;
  public static final int save_normal=0x7f06013a;
  public static final int save_pressed=0x7f06013b;
  public static final int sb_po=0x7f06013c;
  public static final int scjg_icon=0x7f06013d;
  public static final int search_address_normal=0x7f06013e;
  public static final int search_address_pressed=0x7f06013f;
  public static final int search_normal=0x7f060140;
  public static final int search_pressed=0x7f060141;
  public static final int select_pay=0x7f060142;
  public static final int select_pay_press=0x7f060143;
  public static final int sf_icon=0x7f060144;
  public static final int show_pass=0x7f060145;
  public static final int show_pwd_normal=0x7f060146;
  public static final int show_pwd_pressed=0x7f060147;
  public static final int sos_icon=0x7f060148;
  public static final int speed_normal=0x7f060149;
  public static final int speed_pressed=0x7f06014a;
  public static final int start_point=0x7f06014b;
  public static final int stop=0x7f06014c;
  public static final int style_a_normal=0x7f06014d;
  public static final int style_a_pressed=0x7f06014e;
  public static final int style_b_normal=0x7f06014f;
  public static final int style_b_pressed=0x7f060150;
  public static final int style_c_normal=0x7f060151;
  public static final int style_c_pressed=0x7f060152;
  public static final int style_d_normal=0x7f060153;
  public static final int style_d_pressed=0x7f060154;
  public static final int style_normal=0x7f060155;
  public static final int style_pressed=0x7f060156;
  public static final int text_col_blue_white=0x7f060157;
  public static final int text_col_grey_white=0x7f060158;
  public static final int text_col_red=0x7f060159;
  public static final int thumb_progress=0x7f06015a;
  public static final int thumb_speed=0x7f06015b;
  public static final int wheel_bg=0x7f06015c;
  public static final int wheel_val=0x7f06015d;
  /**
   * The IDs stay within the 0x7f06 range only while the drawable count is below 65536, since the
   * entry index is 16 bits. The current highest index is 0x169.
   */
  public static final int xlistview_arrow=0x7f06015e;
  public static final int xmms_icon=0x7f06015f;
  public static final int yccq_icon=0x7f060160;
  public static final int ycgj_icon=0x7f060161;
  public static final int yyjh_icon=0x7f060162;
  public static final int zdbj_icon=0x7f060163;
  public static final int zkhm_icon=0x7f060164;
  public static final int znms_icon=0x7f060165;
  public static final int zoom_in_normal=0x7f060166;
  public static final int zoom_in_pressed=0x7f060167;
  public static final int zoom_out_normal=0x7f060168;
  public static final int zoom_out_pressed=0x7f060169;

  /** Constructor prevents instantiation */
  private R$drawable() {}

}
