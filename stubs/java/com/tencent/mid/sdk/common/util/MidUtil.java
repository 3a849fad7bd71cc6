// Stand-in for the statistics SDK, which is not to be had here: a small working replacement
// holding only the members that com.tencent.wxop.stat.event.{StatEvent,CustomEvent,SessionEnvEvent} call.
package com.tencent.mid.sdk.common.util;

public class MidUtil {
	/** A usable mid has at least 8 letters or digits and is not all zeros (the "none" value). */
	public static boolean isMidValid(String mid) {
		return mid != null && mid.matches("[0-9A-Za-z]{8,}") && !mid.matches("0+");
	}
}
