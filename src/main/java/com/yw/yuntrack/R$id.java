package com.yw.yuntrack;

/**
 * Holds the ids used through R.id. Every value has the form 0x7f07EEEE: 0x7f is the app package,
 * 0x07 is the id resource type and EEEE is the entry index. Each field is a compile-time constant,
 * so javac copies its number into every class that reads it. If a value here changes, classes
 * compiled earlier keep the old number until they are rebuilt.
 */
public final class R$id {
	/**
	 * Entry indices start at 0 and go up by one with no gaps, in name order. action0 is index 0
	 * and each later line is one higher. Adding or removing a name shifts the value of every name
	 * after it, so code must refer to these fields by name and never store their numbers.
	 */
	public static final int action0 = 0x7f070000;
	public static final int action_container = 0x7f070001;
	public static final int action_divider = 0x7f070002;
	public static final int action_image = 0x7f070003;
	public static final int action_text = 0x7f070004;
	public static final int actions = 0x7f070005;
	public static final int adjust_height = 0x7f070006;
	public static final int adjust_width = 0x7f070007;
	public static final int async = 0x7f070008;
	public static final int auto = 0x7f070009;
	public static final int blocking = 0x7f07000a;
	public static final int btn = 0x7f07000b;
	/**
	 * Names are ordered by character code, so uppercase letters sort before '_' and '_' sorts
	 * before lowercase letters. That is why btn_IMEI_login and btn_OK come before btn_a.
	 */
	public static final int btn_IMEI_login = 0x7f07000c;
	/**
	 * btn_OK and btn_ok are two separate ids (0x7f07000d and 0x7f070025) because resource and Java
	 * names are case-sensitive. Using the wrong case reaches a different view.
	 */
	public static final int btn_OK = 0x7f07000d;
	public static final int btn_a = 0x7f07000e;
	public static final int btn_b = 0x7f07000f;
	public static final int btn_c = 0x7f070010;
	public static final int btn_cancel = 0x7f070011;
	public static final int btn_car_plate_login = 0x7f070012;
	public static final int btn_command = 0x7f070013;
	public static final int btn_date = 0x7f070014;
	public static final int btn_del = 0x7f070015;
	public static final int btn_end = 0x7f070016;
	public static final int btn_fence = 0x7f070017;
	public static final int btn_history = 0x7f070018;
	public static final int btn_last = 0x7f070019;
	public static final int btn_last_month = 0x7f07001a;
	public static final int btn_left = 0x7f07001b;
	public static final int btn_location_device = 0x7f07001c;
	public static final int btn_location_md = 0x7f07001d;
	public static final int btn_location_me = 0x7f07001e;
	public static final int btn_login = 0x7f07001f;
	public static final int btn_logout = 0x7f070020;
	public static final int btn_more = 0x7f070021;
	public static final int btn_navi = 0x7f070022;
	public static final int btn_next = 0x7f070023;
	public static final int btn_next_month = 0x7f070024;
	public static final int btn_ok = 0x7f070025;
	public static final int btn_panorma = 0x7f070026;
	public static final int btn_refresh = 0x7f070027;
	public static final int btn_request_location = 0x7f070028;
	public static final int btn_right = 0x7f070029;
	public static final int btn_rights = 0x7f07002a;
	public static final int btn_search = 0x7f07002b;
	public static final int btn_share = 0x7f07002c;
	public static final int btn_share_a = 0x7f07002d;
	public static final int btn_start = 0x7f07002e;
	public static final int btn_user_login = 0x7f07002f;
	public static final int btn_zoom_in = 0x7f070030;
	public static final int btn_zoom_out = 0x7f070031;
	public static final int button_60 = 0x7f070032;
	public static final int button_ailpay = 0x7f070033;
	public static final int button_confrim = 0x7f070034;
	public static final int button_weixin = 0x7f070035;
	public static final int calendar = 0x7f070036;
	public static final int cancel_action = 0x7f070037;
	public static final int cb = 0x7f070038;
	public static final int cb_company = 0x7f070039;
	public static final int cb_draw_dot = 0x7f07003a;
	public static final int cb_draw_line = 0x7f07003b;
	public static final int cb_entry = 0x7f07003c;
	public static final int cb_entry_fence_alarm = 0x7f07003d;
	public static final int cb_exit = 0x7f07003e;
	public static final int cb_exit_fence_alarm = 0x7f07003f;
	public static final int cb_expire_alarm = 0x7f070040;
	public static final int cb_follow = 0x7f070041;
	public static final int cb_home = 0x7f070042;
	public static final int cb_lbs = 0x7f070043;
	public static final int cb_low_power_alarm = 0x7f070044;
	public static final int cb_map_type = 0x7f070045;
	public static final int cb_offline_alarm = 0x7f070046;
	public static final int cb_other = 0x7f070047;
	public static final int cb_play_stop = 0x7f070048;
	public static final int cb_power_off_alarm = 0x7f070049;
	public static final int cb_rem = 0x7f07004a;
	public static final int cb_select = 0x7f07004b;
	public static final int cb_show_pass = 0x7f07004c;
	public static final int cb_sos_alarm = 0x7f07004d;
	public static final int cb_sound = 0x7f07004e;
	public static final int cb_style = 0x7f07004f;
	public static final int cb_style_a = 0x7f070050;
	public static final int cb_style_b = 0x7f070051;
	public static final int cb_style_c = 0x7f070052;
	public static final int cb_style_d = 0x7f070053;
	public static final int cb_vibrate = 0x7f070054;
	public static final int cb_vibrate_alarm = 0x7f070055;
	public static final int cb_whether_on = 0x7f070056;
	public static final int cb_wifi = 0x7f070057;
	public static final int chronometer = 0x7f070058;
	public static final int content_frame = 0x7f070059;
	public static final int dark = 0x7f07005a;
	public static final int drawer_layout = 0x7f07005b;
	public static final int end_padder = 0x7f07005c;
	public static final int et = 0x7f07005d;
	public static final int et_login_name = 0x7f07005e;
	public static final int et_name = 0x7f07005f;
	public static final int et_password = 0x7f070060;
	public static final int et_pwd = 0x7f070061;
	public static final int et_pwd_new = 0x7f070062;
	public static final int et_pwds_new = 0x7f070063;
	public static final int et_search = 0x7f070064;
	public static final int et_server = 0x7f070065;
	public static final int forever = 0x7f070066;
	public static final int hour = 0x7f070067;
	public static final int hybrid = 0x7f070068;
	public static final int icon = 0x7f070069;
	public static final int icon_group = 0x7f07006a;
	public static final int icon_only = 0x7f07006b;
	public static final int id_tv_loadingmsg = 0x7f07006c;
	public static final int imageView_status = 0x7f07006d;
	public static final int info = 0x7f07006e;
	public static final int italic = 0x7f07006f;
	public static final int iv = 0x7f070070;
	/**
	 * Digits sort before '_', so iv1 to iv3 come before iv_a. line1 and line3 below follow the
	 * same rule.
	 */
	public static final int iv1 = 0x7f070071;
	public static final int iv2 = 0x7f070072;
	public static final int iv3 = 0x7f070073;
	public static final int iv_a = 0x7f070074;
	public static final int iv_aa = 0x7f070075;
	public static final int iv_b = 0x7f070076;
	public static final int iv_bb = 0x7f070077;
	public static final int iv_c = 0x7f070078;
	public static final int iv_cc = 0x7f070079;
	public static final int iv_chatcontent = 0x7f07007a;
	public static final int iv_circle = 0x7f07007b;
	public static final int iv_d = 0x7f07007c;
	public static final int iv_dd = 0x7f07007d;
	public static final int iv_e = 0x7f07007e;
	public static final int iv_entry = 0x7f07007f;
	public static final int iv_exit = 0x7f070080;
	public static final int iv_f = 0x7f070081;
	public static final int iv_g = 0x7f070082;
	public static final int iv_h = 0x7f070083;
	public static final int iv_head = 0x7f070084;
	public static final int iv_is_select = 0x7f070085;
	public static final int iv_logo = 0x7f070086;
	public static final int iv_more = 0x7f070087;
	public static final int iv_r = 0x7f070088;
	public static final int iv_type = 0x7f070089;
	public static final int left_drawer = 0x7f07008a;
	public static final int light = 0x7f07008b;
	public static final int line1 = 0x7f07008c;
	public static final int line3 = 0x7f07008d;
	/**
	 * listView (0x7f07008e) and listview (0x7f07008f) differ only in case. They are two separate
	 * ids, and a layout that declares one cannot be found through the other.
	 */
	public static final int listView = 0x7f07008e;
	public static final int listview = 0x7f07008f;
	public static final int ll = 0x7f070090;
	public static final int ll_a = 0x7f070091;
	public static final int ll_bottom = 0x7f070092;
	public static final int ll_car_plate = 0x7f070093;
	public static final int ll_contacts = 0x7f070094;
	public static final int ll_contacts_phone = 0x7f070095;
	public static final int ll_device_model = 0x7f070096;
	public static final int ll_device_name = 0x7f070097;
	public static final int ll_device_num = 0x7f070098;
	public static final int ll_device_phone = 0x7f070099;
	public static final int ll_hireexpiredate = 0x7f07009a;
	public static final int ll_state = 0x7f07009b;
	public static final int loadingImageView = 0x7f07009c;
	public static final int lv = 0x7f07009d;
	public static final int map = 0x7f07009e;
	public static final int media_actions = 0x7f07009f;
	public static final int min = 0x7f0700a0;
	public static final int none = 0x7f0700a1;
	public static final int normal = 0x7f0700a2;
	public static final int notification_background = 0x7f0700a3;
	public static final int notification_main_column = 0x7f0700a4;
	public static final int notification_main_column_container = 0x7f0700a5;
	public static final int panorama = 0x7f0700a6;
	public static final int panorama_frame = 0x7f0700a7;
	public static final int pb = 0x7f0700a8;
	public static final int rbtn_amap = 0x7f0700a9;
	public static final int rbtn_baidu = 0x7f0700aa;
	public static final int rbtn_d1 = 0x7f0700ab;
	public static final int rbtn_d2 = 0x7f0700ac;
	public static final int rbtn_d3 = 0x7f0700ad;
	public static final int rbtn_forever = 0x7f0700ae;
	public static final int rbtn_google = 0x7f0700af;
	public static final int rbtn_h1 = 0x7f0700b0;
	/**
	 * The order is by characters, not by numeric value, so rbtn_h10 sits between rbtn_h1 and
	 * rbtn_h2. Its index is 0xb1 = 177, one more than rbtn_h1.
	 */
	public static final int rbtn_h10 = 0x7f0700b1;
	public static final int rbtn_h2 = 0x7f0700b2;
	public static final int rbtn_h3 = 0x7f0700b3;
	public static final int rbtn_h5 = 0x7f0700b4;
	public static final int relativeLayout1 = 0x7f0700b5;
	public static final int rg_map = 0x7f0700b6;
	public static final int rg_time_a = 0x7f0700b7;
	public static final int rg_time_b = 0x7f0700b8;
	public static final int right_drawer = 0x7f0700b9;
	public static final int right_icon = 0x7f0700ba;
	public static final int right_side = 0x7f0700bb;
	public static final int rl = 0x7f0700bc;
	public static final int rl_a = 0x7f0700bd;
	public static final int rl_address = 0x7f0700be;
	public static final int rl_alarm_setting = 0x7f0700bf;
	public static final int rl_bg = 0x7f0700c0;
	public static final int rl_bottom = 0x7f0700c1;
	public static final int rl_change_pwd = 0x7f0700c2;
	public static final int rl_check_upgrade = 0x7f0700c3;
	public static final int rl_command = 0x7f0700c4;
	public static final int rl_contacts = 0x7f0700c5;
	public static final int rl_device_info = 0x7f0700c6;
	public static final int rl_email = 0x7f0700c7;
	public static final int rl_fence = 0x7f0700c8;
	public static final int rl_instructions = 0x7f0700c9;
	public static final int rl_map = 0x7f0700ca;
	public static final int rl_mileage_count = 0x7f0700cb;
	public static final int rl_msg_center = 0x7f0700cc;
	public static final int rl_offline_map = 0x7f0700cd;
	public static final int rl_parent = 0x7f0700ce;
	public static final int rl_parking = 0x7f0700cf;
	public static final int rl_phone_no = 0x7f0700d0;
	public static final int rl_recharge = 0x7f0700d1;
	public static final int rl_report = 0x7f0700d2;
	public static final int rl_right = 0x7f0700d3;
	public static final int rl_style_switch = 0x7f0700d4;
	public static final int rl_title = 0x7f0700d5;
	public static final int rl_top = 0x7f0700d6;
	public static final int rl_user_info = 0x7f0700d7;
	public static final int satellite = 0x7f0700d8;
	public static final int sb_progress = 0x7f0700d9;
	public static final int sb_radius = 0x7f0700da;
	public static final int sb_speed = 0x7f0700db;
	public static final int second = 0x7f0700dc;
	public static final int standard = 0x7f0700dd;
	public static final int status_bar_latest_event_content = 0x7f0700de;
	public static final int terrain = 0x7f0700df;
	public static final int text = 0x7f0700e0;
	public static final int text1 = 0x7f0700e1;
	public static final int text2 = 0x7f0700e2;
	/**
	 * textView_Title, textView_status and textview are three separate ids. A lookup with the wrong
	 * capitalisation finds a different view or none at all.
	 */
	public static final int textView_Title = 0x7f0700e3;
	public static final int textView_status = 0x7f0700e4;
	public static final int textview = 0x7f0700e5;
	public static final int time = 0x7f0700e6;
	public static final int title = 0x7f0700e7;
	public static final int top_line = 0x7f0700e8;
	public static final int tv = 0x7f0700e9;
	/**
	 * Worked example: tv_address = 0x7f0700ea, which is type 0x07 and entry 0xea = 234, the 235th
	 * name in this list.
	 */
	public static final int tv_address = 0x7f0700ea;
	public static final int tv_answer_result = 0x7f0700eb;
	public static final int tv_answer_time = 0x7f0700ec;
	public static final int tv_calendar_month = 0x7f0700ed;
	public static final int tv_calendar_now = 0x7f0700ee;
	public static final int tv_car_plate = 0x7f0700ef;
	public static final int tv_clear = 0x7f0700f0;
	public static final int tv_clear_select = 0x7f0700f1;
	public static final int tv_click_me = 0x7f0700f2;
	public static final int tv_click_refresh = 0x7f0700f3;
	public static final int tv_contacts = 0x7f0700f4;
	public static final int tv_contacts_phone = 0x7f0700f5;
	public static final int tv_content = 0x7f0700f6;
	public static final int tv_device_model = 0x7f0700f7;
	public static final int tv_device_name = 0x7f0700f8;
	public static final int tv_device_num = 0x7f0700f9;
	public static final int tv_device_phone = 0x7f0700fa;
	public static final int tv_distance = 0x7f0700fb;
	public static final int tv_email = 0x7f0700fc;
	public static final int tv_endTime = 0x7f0700fd;
	public static final int tv_google = 0x7f0700fe;
	public static final int tv_have_new = 0x7f0700ff;
	public static final int tv_hireexpiredate = 0x7f070100;
	public static final int tv_lat = 0x7f070101;
	public static final int tv_length = 0x7f070102;
	public static final int tv_lng = 0x7f070103;
	public static final int tv_login_name = 0x7f070104;
	public static final int tv_mileage = 0x7f070105;
	public static final int tv_mileage_count = 0x7f070106;
	public static final int tv_name = 0x7f070107;
	public static final int tv_no_panorama = 0x7f070108;
	public static final int tv_no_result = 0x7f070109;
	public static final int tv_num = 0x7f07010a;
	public static final int tv_parking = 0x7f07010b;
	public static final int tv_parkingTime = 0x7f07010c;
	public static final int tv_phone_no = 0x7f07010d;
	public static final int tv_radius = 0x7f07010e;
	public static final int tv_search_device = 0x7f07010f;
	public static final int tv_send_result = 0x7f070110;
	public static final int tv_send_time = 0x7f070111;
	public static final int tv_sendtime = 0x7f070112;
	public static final int tv_setting = 0x7f070113;
	public static final int tv_speed_limit_count = 0x7f070114;
	public static final int tv_startTime = 0x7f070115;
	public static final int tv_status = 0x7f070116;
	public static final int tv_stop_count = 0x7f070117;
	public static final int tv_time = 0x7f070118;
	public static final int tv_timer = 0x7f070119;
	public static final int tv_title = 0x7f07011a;
	public static final int tv_unread_msg = 0x7f07011b;
	public static final int tv_user_name = 0x7f07011c;
	public static final int tv_warn_count = 0x7f07011d;
	/**
	 * txtHeadTip follows every tv_ name because 'x' sorts after 'v', even though its prefix looks
	 * different.
	 */
	public static final int txtHeadTip = 0x7f07011e;
	public static final int v_line = 0x7f07011f;
	public static final int v_mileage_count = 0x7f070120;
	public static final int v_parking = 0x7f070121;
	public static final int web = 0x7f070122;
	public static final int wide = 0x7f070123;
	public static final int xListView = 0x7f070124;
	public static final int xlistview_footer_content = 0x7f070125;
	public static final int xlistview_footer_hint_textview = 0x7f070126;
	public static final int xlistview_footer_progressbar = 0x7f070127;
	public static final int xlistview_header_arrow = 0x7f070128;
	public static final int xlistview_header_content = 0x7f070129;
	public static final int xlistview_header_hint_textview = 0x7f07012a;
	public static final int xlistview_header_progressbar = 0x7f07012b;
	public static final int xlistview_header_text = 0x7f07012c;
	/**
	 * This is the last entry, index 0x12d = 301, so the class holds 302 ids. A new name that sorts
	 * after this one would take 0x7f07012e.
	 */
	public static final int xlistview_header_time = 0x7f07012d;

	/**
	 * The private constructor means the class cannot be instantiated. It exists only to carry its
	 * static constants.
	 */
	private R$id() {
	}
}
