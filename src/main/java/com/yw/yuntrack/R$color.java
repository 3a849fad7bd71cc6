package com.yw.yuntrack;

/**
 * Color resource IDs under type prefix 0x7f04. Entries are numbered in name order, which is why
 * the common_google_signin_btn entries fall between blue_t and grey.
 */
public final class R$color {
	private R$color() {}

	public static final int bg_color = 0x7f040000;
	public static final int bg_menu = 0x7f040001;
	public static final int black = 0x7f040002;
	/**
	 * Names ending in _t come right after their base color name, such as black then black_t,
	 * giving consecutive IDs.
	 */
	public static final int black_t = 0x7f040003;
	public static final int blue = 0x7f040004;
	public static final int blue_dark = 0x7f040005;
	public static final int blue_dark_t = 0x7f040006;
	public static final int blue_light = 0x7f040007;
	public static final int blue_t = 0x7f040008;
	public static final int common_google_signin_btn_text_dark = 0x7f040009;
	public static final int common_google_signin_btn_text_dark_default = 0x7f04000a;
	public static final int common_google_signin_btn_text_dark_disabled = 0x7f04000b;
	public static final int common_google_signin_btn_text_dark_focused = 0x7f04000c;
	public static final int common_google_signin_btn_text_dark_pressed = 0x7f04000d;
	public static final int common_google_signin_btn_text_light = 0x7f04000e;
	public static final int common_google_signin_btn_text_light_default = 0x7f04000f;
	public static final int common_google_signin_btn_text_light_disabled = 0x7f040010;
	public static final int common_google_signin_btn_text_light_focused = 0x7f040011;
	public static final int common_google_signin_btn_text_light_pressed = 0x7f040012;
	public static final int common_google_signin_btn_tint = 0x7f040013;
	public static final int grey = 0x7f040014;
	public static final int grey_t = 0x7f040015;
	public static final int notification_action_color_filter = 0x7f040016;
	public static final int notification_icon_bg_color = 0x7f040017;
	public static final int notification_material_background_media_default_color = 0x7f040018;
	public static final int offline = 0x7f040019;
	public static final int primary_text_default_material_dark = 0x7f04001a;
	public static final int red = 0x7f04001b;
	public static final int red_t = 0x7f04001c;
	public static final int ripple_material_light = 0x7f04001d;
	public static final int secondary_text_default_material_dark = 0x7f04001e;
	public static final int secondary_text_default_material_light = 0x7f04001f;
	/**
	 * The sport, stop and offline entries are ordinary colors. Their place in the list follows
	 * name order, not any grouping by meaning.
	 */
	public static final int sport = 0x7f040020;
	public static final int stop = 0x7f040021;
	/**
	 * The style_a to style_d colors take IDs 0x7f040022 to 0x7f040025, matching the alphabetical
	 * order of their letters.
	 */
	public static final int style_a_blue_dark = 0x7f040022;
	public static final int style_b_navy = 0x7f040023;
	public static final int style_c_green = 0x7f040024;
	public static final int style_d_blue_light = 0x7f040025;
	public static final int theme_col = 0x7f040026;
	public static final int theme_col_t = 0x7f040027;
	public static final int transparent = 0x7f040028;
	public static final int white = 0x7f040029;
}
