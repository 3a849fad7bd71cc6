package com.yw.yuntrack;

/**
 * Dimension resource IDs under type prefix 0x7f05. Entry indexes follow name order, from
 * btn_width_big at 0 up to title_height at 0x27, which is 39.
 */
public final class R$dimen {
	private R$dimen() {}

	public static final int btn_width_big = 0x7f050000;
	public static final int btn_width_small = 0x7f050001;
	public static final int compat_button_inset_horizontal_material = 0x7f050002;
	public static final int compat_button_inset_vertical_material = 0x7f050003;
	public static final int compat_button_padding_horizontal_material = 0x7f050004;
	public static final int compat_button_padding_vertical_material = 0x7f050005;
	public static final int compat_control_corner_material = 0x7f050006;
	public static final int dialog_width = 0x7f050007;
	public static final int et_height = 0x7f050008;
	public static final int et_width_big = 0x7f050009;
	public static final int head_bg_size = 0x7f05000a;
	public static final int head_bg_small_size = 0x7f05000b;
	public static final int head_size = 0x7f05000c;
	public static final int head_size_small = 0x7f05000d;
	/**
	 * This ID follows head_size_small because entries are sorted by name, and uppercase letters
	 * sort before lowercase.
	 */
	public static final int historyscore_tb = 0x7f05000e;
	public static final int item_height = 0x7f05000f;
	public static final int map_small = 0x7f050010;
	public static final int map_small_frame = 0x7f050011;
	public static final int notification_action_icon_size = 0x7f050012;
	public static final int notification_action_text_size = 0x7f050013;
	public static final int notification_big_circle_margin = 0x7f050014;
	public static final int notification_content_margin_start = 0x7f050015;
	public static final int notification_large_icon_height = 0x7f050016;
	public static final int notification_large_icon_width = 0x7f050017;
	public static final int notification_main_column_padding_top = 0x7f050018;
	public static final int notification_media_narrow_margin = 0x7f050019;
	public static final int notification_right_icon_size = 0x7f05001a;
	public static final int notification_right_side_padding_top = 0x7f05001b;
	public static final int notification_small_icon_background_padding = 0x7f05001c;
	public static final int notification_small_icon_size_as_large = 0x7f05001d;
	public static final int notification_subtext_size = 0x7f05001e;
	public static final int notification_top_pad = 0x7f05001f;
	public static final int notification_top_pad_large_text = 0x7f050020;
	/**
	 * The textSize entries sort as big, bigger, normal, small, smaller, smallest. That order is
	 * alphabetical, not by size, so the IDs do not rank the sizes.
	 */
	public static final int textSize_big = 0x7f050021;
	public static final int textSize_bigger = 0x7f050022;
	public static final int textSize_normal = 0x7f050023;
	public static final int textSize_small = 0x7f050024;
	public static final int textSize_smaller = 0x7f050025;
	public static final int textSize_smallest = 0x7f050026;
	public static final int title_height = 0x7f050027;
}
