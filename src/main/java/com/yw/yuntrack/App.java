/*
 * Application singleton that holds process-wide state: its own instance, the list of open
 * activities, a cached tree of users and devices, style resources, and location fields. onCreate
 * sets the instance first, then initialises the map SDK, the configuration manager, the image
 * loader, the network type and the debug flag. Other classes reach this state through getInstance.
 * The user tree and the style configuration are built on first use and kept in static fields until
 * they are cleared or replaced.
 */
package com.yw.yuntrack;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.widget.Toast;

import app.db.DeviceDao;
import app.db.UserDao;
import app.utils.AppConfig;
import app.core.utils.ConfigManager;
import app.utils.LevelResources;
import app.utils.NetworkUtils;
import app.utils.PrefsHelper;

import com.baidu.lbsapi.BMapManager;
import com.baidu.lbsapi.MKGeneralListener;
import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.yw.model.StatusHolder;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class App extends MultiDexApplication {
	public BMapManager mapManager = null;
	public double latitude;
	public double longitude;
	public String address;

	private static App instance;
	private List<Activity> activities = new ArrayList<Activity>();
	private Context appContext;
	/**
	 * Cached tree used by getUserList; clearUserList sets it back to null so the next get rebuilds
	 * it.
	 */
	private static List<StatusHolder> userList;

	private boolean inForeground;
	private int requestTimeout = 10000;

	private static LevelResources styleConfig;

	public static void clearUserList() {
		userList = null;
	}

	public static App getInstance() {
		return instance;
	}

	/**
	 * The list is built once from the local database for "SelectUserID". The root user node comes
	 * first with its children marked as loaded, then its child users, then its devices. Later
	 * calls return the same list until clearUserList runs.
	 */
	public static List<StatusHolder> getUserList() {
		if (userList == null) {
			userList = new ArrayList<StatusHolder>();
			UserDao userRepo = new UserDao();
			DeviceDao deviceRepo = new DeviceDao();
			StatusHolder rootNode = userRepo.getUserNode(PrefsHelper
					.getInstance().getInt("SelectUserID"));
			rootNode.user.setChildrenLoaded(true);
			userList.add(rootNode);
			userList.addAll(userRepo.getUsersByParentId(PrefsHelper
					.getInstance().getInt("SelectUserID")));
			userList.addAll(deviceRepo.getDevicesByParent(PrefsHelper
					.getInstance().getInt("SelectUserID")));
		}
		return userList;
	}

	/**
	 * 是否处于调试模式
	 * 
	 * @param context
	 *            上下文
	 * @return true表示处于调试模式
	 */
	public static boolean isAppDebuggable(Context context) {
		try {
			// Tests the debuggable flag bit; any exception while reading it gives false.
			return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception e) {
		}

		return false;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/**
	 * Finishes every activity that is not already finishing. If the list changes during iteration,
	 * the loop starts over from the beginning, and the isFinishing check skips activities it has
	 * already finished.
	 */
	public void finishAllActivities() {
		try {
			for (Activity activity : activities) {
				if (!activity.isFinishing()) {
					activity.finish();
				}
			}
		} catch (ConcurrentModificationException e) {
			finishAllActivities();
		}
	}

	public void clearCaches() {

	}

	public Context getAppContext() {
		return appContext;
	}

	public LevelResources getStyleConfig() {
		// Built from the "StyleType" preference on first use, then cached; setStyleConfig replaces
		// the cached value.
		if (styleConfig == null) {
			styleConfig = new LevelResources(PrefsHelper.getInstance().getInt(
					"StyleType"));
		}
		return styleConfig;
	}

	/**
	 * Called once a login has succeeded, before the main screen opens: the user tree is rebuilt
	 * from the newly stored users and devices.
	 */
	public void onLoggedIn() {
		clearUserList();
	}

	/**
	 * Push registration. No push service is built in, so PushId stays empty and Loading keeps
	 * XG off.
	 */
	public void initPush() {
	}

	public void initMapManager(Context context) {
		// An existing manager is reused, but init runs on every call; a false result shows a long
		// toast.
		if (mapManager == null) {
			mapManager = new BMapManager(context);
		}

		if (!mapManager.init(new MapEngineListener())) {
			Toast.makeText(App.getInstance().getApplicationContext(),
					"BMapManager  初始化错误!", Toast.LENGTH_LONG).show();
		}
		Log.d("ljx", "initEngineManager");
	}

	public boolean isInForeground() {
		return inForeground;
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	public void setInForeground(boolean inForeground) {
		this.inForeground = inForeground;
	}

	public void setStyleConfig(LevelResources styleConfig) {
		App.styleConfig = styleConfig;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;

		// 在使用 SDK 各组件之前初始化 context 信息，传入 ApplicationContext
		SDKInitializer.initialize(appContext = getApplicationContext());
		initMapManager(this);

		ConfigManager.getInstance().init(getAppContext());

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_head)
				.showImageOnFail(R.drawable.default_head).cacheInMemory(true)
				.cacheOnDisc(true).build();

		// The disc cache is limited to 50 * 1024 * 1024 = 52,428,800 bytes and at most 100 files.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).defaultDisplayImageOptions(options)
				.discCacheSize(50 * 1024 * 1024).discCacheFileCount(100)
				.writeDebugLogs().build();
		ImageLoader.getInstance().init(config);

		// Read once at startup and not refreshed anywhere shown here.
		networkType = NetworkUtils.getNetworkType(this);

		AppConfig.debugMode = isAppDebuggable(this);
	}

	public static int networkType;

	/**
	 * Listener passed to BMapManager.init; it ignores the permission result.
	 */
	static class MapEngineListener implements MKGeneralListener {

		@Override
		public void onGetPermissionState(int iError) {
		}
	}
}
