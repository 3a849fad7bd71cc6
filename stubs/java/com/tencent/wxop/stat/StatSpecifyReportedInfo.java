// Stand-in for the statistics SDK, which is not to be had here: a small working replacement
// holding only the members that com.tencent.wxop.stat.event.{StatEvent,CustomEvent,SessionEnvEvent} call.
package com.tencent.wxop.stat;

/** Per-report values that replace the configured app key, channel and version when not empty. */
public class StatSpecifyReportedInfo {
	private final String appKey;
	private final String installChannel;
	private final String version;
	private final boolean important;

	public StatSpecifyReportedInfo(String appKey, String installChannel, String version, boolean important) {
		this.appKey = appKey;
		this.installChannel = installChannel;
		this.version = version;
		this.important = important;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getInstallChannel() {
		return installChannel;
	}

	public String getVersion() {
		return version;
	}

	public boolean isImportant() {
		return important;
	}
}
