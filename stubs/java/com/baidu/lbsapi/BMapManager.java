// Stand-in for the map SDK's engine manager, which cannot be had here: there is no key to check,
// so init always succeeds and reports permission state 0 to its listener.
package com.baidu.lbsapi;

import android.content.Context;

public class BMapManager {
	private final Context context;

	public BMapManager(Context context) {
		this.context = context;
	}

	public boolean init(MKGeneralListener listener) {
		listener.onGetPermissionState(0);
		return true;
	}
}
