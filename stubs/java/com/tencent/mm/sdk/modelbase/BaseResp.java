// Stand-in for the WeChat SDK, a billing service that is not to be had here.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public int errCode;

	public abstract int getType();
}
