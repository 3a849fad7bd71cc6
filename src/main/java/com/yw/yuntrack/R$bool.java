package com.yw.yuntrack;

/**
 * The single boolean resource of this package, under type prefix 0x7f03, with entry index 0.
 */
public final class R$bool {
	private R$bool() {}

	public static final int abc_action_bar_embed_tabs = 0x7f030000;
}
