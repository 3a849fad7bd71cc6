package com.yw.yuntrack;

/**
 * Layout ids, of the form 0x7f09EEEE with type byte 0x09. They are indexed the same way as R.id:
 * in name order, from 0, with no gaps. For example, report_view = 0x7f09004d is entry 77. The last
 * entry, user_info, is 0x54 = 84, so there are 85 layouts. These are compile-time constants too,
 * so callers compiled against older numbers keep those numbers until they are rebuilt.
 */
public final class R$layout {
	public static final int alarm_setting = 0x7f090000;
	public static final int amap = 0x7f090001;
	public static final int app_instructions = 0x7f090002;
	public static final int audio = 0x7f090003;
	public static final int audio_item_left = 0x7f090004;
	public static final int audio_item_right = 0x7f090005;
	public static final int baidumap = 0x7f090006;
	public static final int basemap_fragment_activity = 0x7f090007;
	/**
	 * calendar here (0x7f090008) and calendar in R.id (0x7f070036) share a name but differ in the
	 * type byte. Each one only fits calls that expect its own resource type.
	 */
	public static final int calendar = 0x7f090008;
	public static final int change_pwd = 0x7f090009;
	public static final int command = 0x7f09000a;
	public static final int command_item = 0x7f09000b;
	public static final int command_record = 0x7f09000c;
	public static final int command_record_item = 0x7f09000d;
	public static final int command_web = 0x7f09000e;
	public static final int device_info = 0x7f09000f;
	public static final int device_instructions = 0x7f090010;
	public static final int device_list_item = 0x7f090011;
	public static final int dialog_content = 0x7f090012;
	public static final int dialog_custom = 0x7f090013;
	public static final int dialog_edittext = 0x7f090014;
	public static final int dialog_history_setting = 0x7f090015;
	public static final int dialog_make_sure = 0x7f090016;
	public static final int dialog_select_server = 0x7f090017;
	public static final int dialog_share = 0x7f090018;
	public static final int dialog_three_btn = 0x7f090019;
	public static final int dialog_timepicker = 0x7f09001a;
	public static final int edit_info = 0x7f09001b;
	public static final int fence = 0x7f09001c;
	public static final int fence_edit = 0x7f09001d;
	public static final int fence_item = 0x7f09001e;
	public static final int googlemap = 0x7f09001f;
	public static final int head_cus_listview = 0x7f090020;
	public static final int history_track = 0x7f090021;
	public static final int item_login_simple_spinner = 0x7f090022;
	/**
	 * The ljlistview layouts sort after item_login_simple_spinner and before loading because 'j'
	 * comes between 'i' and 'o'. Adding a layout name here shifts every later index by one.
	 */
	public static final int ljlistview = 0x7f090023;
	public static final int ljlistview_footer = 0x7f090024;
	public static final int ljlistview_header = 0x7f090025;
	public static final int ljlistview_infohint = 0x7f090026;
	public static final int loading = 0x7f090027;
	public static final int login = 0x7f090028;
	public static final int login_mode = 0x7f090029;
	public static final int main_device = 0x7f09002a;
	public static final int main_info_window = 0x7f09002b;
	public static final int main_user = 0x7f09002c;
	public static final int marker_pop = 0x7f09002d;
	public static final int mileage_count_item = 0x7f09002e;
	public static final int more = 0x7f09002f;
	public static final int mprogressdialog = 0x7f090030;
	public static final int msg_center = 0x7f090031;
	public static final int msg_center_del_item = 0x7f090032;
	public static final int msg_center_item = 0x7f090033;
	public static final int msg_center_map = 0x7f090034;
	public static final int mtoast = 0x7f090035;
	/**
	 * The notification_ entries run in one consecutive block from 0x36 to 0x44. Any name inserted
	 * before them moves the whole block.
	 */
	public static final int notification_action = 0x7f090036;
	public static final int notification_action_tombstone = 0x7f090037;
	public static final int notification_media_action = 0x7f090038;
	public static final int notification_media_cancel_action = 0x7f090039;
	public static final int notification_template_big_media = 0x7f09003a;
	public static final int notification_template_big_media_custom = 0x7f09003b;
	public static final int notification_template_big_media_narrow = 0x7f09003c;
	public static final int notification_template_big_media_narrow_custom = 0x7f09003d;
	public static final int notification_template_custom_big = 0x7f09003e;
	public static final int notification_template_icon_group = 0x7f09003f;
	public static final int notification_template_lines_media = 0x7f090040;
	public static final int notification_template_media = 0x7f090041;
	public static final int notification_template_media_custom = 0x7f090042;
	public static final int notification_template_part_chronometer = 0x7f090043;
	public static final int notification_template_part_time = 0x7f090044;
	/**
	 * pano_view and its three variants are separate layouts with consecutive indices 0x45 to 0x48.
	 * The suffix chooses the layout and nothing is shared between them.
	 */
	public static final int pano_view = 0x7f090045;
	public static final int pano_view_baidu = 0x7f090046;
	public static final int pano_view_google = 0x7f090047;
	public static final int pano_view_new = 0x7f090048;
	public static final int parking_item = 0x7f090049;
	public static final int pay = 0x7f09004a;
	public static final int payresult = 0x7f09004b;
	public static final int report = 0x7f09004c;
	public static final int report_view = 0x7f09004d;
	public static final int search_address = 0x7f09004e;
	public static final int search_address_item = 0x7f09004f;
	public static final int search_device = 0x7f090050;
	public static final int search_device_item = 0x7f090051;
	public static final int setting = 0x7f090052;
	public static final int style_switch = 0x7f090053;
	public static final int user_info = 0x7f090054;

	private R$layout() {
	}
}
