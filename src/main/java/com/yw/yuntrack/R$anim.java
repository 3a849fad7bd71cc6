package com.yw.yuntrack;

/**
 * Animation resource IDs, kept in ascending order with the 0x7f01 type prefix; the low 16 bits
 * give the entry index within the type.
 */
public final class R$anim {
	private R$anim() {}

	public static final int fade = 0x7f010000;
	public static final int hold = 0x7f010001;
	public static final int progress_round = 0x7f010002;
	public static final int push_bottom_in = 0x7f010003;
	public static final int push_bottom_out = 0x7f010004;
	public static final int push_left_in = 0x7f010005;
	public static final int push_left_out = 0x7f010006;
	public static final int push_right_in = 0x7f010007;
	public static final int push_right_out = 0x7f010008;
	public static final int push_top_in = 0x7f010009;
	public static final int push_top_out = 0x7f01000a;
	public static final int slide_down_out = 0x7f01000b;
	public static final int slide_up_in = 0x7f01000c;
	public static final int zoom_enter = 0x7f01000d;
	public static final int zoom_exit = 0x7f01000e;
}
