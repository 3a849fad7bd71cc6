// Stand-in for the statistics SDK, which is not to be had here: a small working replacement
// holding only the members that com.tencent.wxop.stat.event.{StatEvent,CustomEvent,SessionEnvEvent} call.
package com.tencent.wxop.stat.event;

/** The kinds of event, each with the number reported as "et". */
public enum EventType {
	SESSION_ENV(1), CUSTOM(2), NETWORK_DETECTOR(3);

	private final int value;

	EventType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
