// Stand-in for the statistics SDK, which is not to be had here: a small working replacement
// holding only the members that com.tencent.wxop.stat.event.{StatEvent,CustomEvent,SessionEnvEvent} call.
package com.tencent.wxop.stat.common;

public class UserInfo {
	private final String userId;
	private final String macAddress;
	private final int userType;

	public UserInfo(String userId, String macAddress, int userType) {
		this.userId = userId;
		this.macAddress = macAddress;
		this.userType = userType;
	}

	public String getUserId() {
		return userId;
	}

	public String getMacAddress() {
		return macAddress;
	}

	/** 0 for a user first seen in this process, 1 for a returning one. */
	public int getUserType() {
		return userType;
	}
}
