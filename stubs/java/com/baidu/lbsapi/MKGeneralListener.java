// Stand-in for the map SDK's engine listener, which cannot be had here.
package com.baidu.lbsapi;

public interface MKGeneralListener {
	void onGetPermissionState(int iError);
}
