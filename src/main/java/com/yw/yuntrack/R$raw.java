package com.yw.yuntrack;

/**
 * Raw resource ids, of type 0x0a. alarm is the only entry, so it takes index 0.
 */
public final class R$raw {
	public static final int alarm = 0x7f0a0000;

	private R$raw() {
	}
}
