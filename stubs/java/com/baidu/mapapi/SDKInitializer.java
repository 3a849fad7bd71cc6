// Stand-in for the map SDK's initializer, which cannot be had here: it only keeps the context.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	private static Context context;

	public static void initialize(Context appContext) {
		context = appContext;
	}
}
