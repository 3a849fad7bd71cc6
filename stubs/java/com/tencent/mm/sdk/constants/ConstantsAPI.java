// Stand-in for the WeChat SDK, a billing service that is not to be had here.
package com.tencent.mm.sdk.constants;

public class ConstantsAPI {
	public static final int COMMAND_PAY_BY_WX = 5;
}
