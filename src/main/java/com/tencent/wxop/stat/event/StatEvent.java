/*
 * Base class for reported statistics events. The constructor records the app key, channel,
 * version, user info, event index and a machine id shared by all events; buildJson writes these
 * common fields and then calls the subclass's fillEventJson for the fields of each type. Values
 * from StatSpecifyReportedInfo replace the configured ones only when they are non-empty. Any
 * exception while building makes buildJson return false.
 */
package com.tencent.wxop.stat.event;

import android.content.Context;

import com.tencent.mid.sdk.common.util.MidUtil;
import com.tencent.wxop.stat.StatConfig;
import com.tencent.wxop.stat.StatSpecifyReportedInfo;
import com.tencent.wxop.stat.StatDeviceManager;
import com.tencent.wxop.stat.common.JsonUtil;
import com.tencent.wxop.stat.common.StatCommonUtil;
import com.tencent.wxop.stat.common.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StatEvent {
	/**
	 * Static, so it is shared by every event; once it holds a valid mid, later constructors reuse
	 * it without reloading.
	 */
	protected static String machineId;
	protected Context context;
	protected int sessionIndex;
	protected long timestamp;
	protected int index;
	
	protected String appKey = null;
	
	protected UserInfo userInfo = null;

	protected String customUserId = null;

	protected String installChannel = null;

	protected String appVersion = null;

	protected boolean important = false;

	private StatSpecifyReportedInfo reportedInfo = null;

	StatEvent(Context context, int sessionIndex, StatSpecifyReportedInfo statSpecifyReportedInfo) {
		this.context = context;
		// Stored in whole seconds, e.g. 5999 ms becomes 5.
		this.timestamp = (System.currentTimeMillis() / 1000L);
		this.sessionIndex = sessionIndex;
		this.installChannel = StatConfig.getInstallChannel(context);
		this.appVersion = StatCommonUtil.getAppVersion(context);
		
		this.appKey = StatConfig.getAppKey(context);
		
		if (statSpecifyReportedInfo != null) {
			this.reportedInfo = statSpecifyReportedInfo;
			if (StatCommonUtil.isNotEmpty(statSpecifyReportedInfo.getAppKey()))
				this.appKey = statSpecifyReportedInfo.getAppKey();
			if (StatCommonUtil.isNotEmpty(statSpecifyReportedInfo.getInstallChannel()))
				this.installChannel = statSpecifyReportedInfo.getInstallChannel();
			if (StatCommonUtil.isNotEmpty(statSpecifyReportedInfo.getVersion())) {
				this.appVersion = statSpecifyReportedInfo.getVersion();
			}
			this.important = statSpecifyReportedInfo.isImportant();
		}
		
		this.customUserId = StatConfig.getCustomUserId(context);

		this.userInfo = StatDeviceManager.getInstance(context).getUserInfo(context);

		// getEventType runs here, inside the base constructor, so each override must not depend on
		// subclass fields.
		if (getEventType() != EventType.NETWORK_DETECTOR) {
			this.index = StatCommonUtil.getEventIndex(context).intValue();
		} else {
			// Network detector events get a fixed negative index from their type value instead of
			// taking the next number from the shared event counter.
			this.index = (-EventType.NETWORK_DETECTOR.getValue());
		}

		// fall back to the locally stored mid, or "0" when none is available
		if ((!MidUtil.isMidValid(machineId)) && (!StatCommonUtil.isNotEmpty(machineId = StatConfig.getLocalMidOnly(context))))
			machineId = "0";
	}

	public abstract EventType getEventType();

	public boolean buildJson(JSONObject jsonObject) {
		try {
			JsonUtil.putJson(jsonObject, "ky", this.appKey);
			jsonObject.put("et", getEventType().getValue());
			if (this.userInfo != null) {
				jsonObject.put("ui", this.userInfo.getUserId());
				JsonUtil.putJson(jsonObject, "mc", this.userInfo.getMacAddress());
				int userType = this.userInfo.getUserType();
				jsonObject.put("ut", userType);
				// "ia" is added only for user type 0 when the install flag is 1.
				if ((userType == 0) && (StatCommonUtil.getInstallFlag(this.context) == 1)) {
					jsonObject.put("ia", 1);
				}
			}
			JsonUtil.putJson(jsonObject, "cui", this.customUserId);
			// Session environment events leave out version and channel.
			if (getEventType() != EventType.SESSION_ENV) {
				JsonUtil.putJson(jsonObject, "av", this.appVersion);
				JsonUtil.putJson(jsonObject, "ch", this.installChannel);
			}
			if (this.important) {
				jsonObject.put("impt", 1);
			}

			JsonUtil.putJson(jsonObject, "mid", machineId);
			jsonObject.put("idx", this.index);
			jsonObject.put("si", this.sessionIndex);
			jsonObject.put("ts", this.timestamp);
			jsonObject.put("dts", StatCommonUtil.getDeviceTimestamp(this.context, false));

			// The subclass result becomes the return value; an exception here or above is caught
			// and yields false.
			return fillEventJson(jsonObject);
		} catch (Throwable e) {
		}
		return false;
	}

	public abstract boolean fillEventJson(JSONObject jsonObject) throws JSONException;

	public long getTimestamp() {
		return this.timestamp;
	}

	public StatSpecifyReportedInfo getReportedInfo() {
		return this.reportedInfo;
	}
	
	public Context getContext() {
		return this.context;
	}
	
	public boolean isImportant(){
		return this.important;
	}
	
	/**
	 * The result of buildJson is ignored, so a failed build still returns whatever fields were
	 * written before the failure.
	 */
	public String toJsonString() {
		try {
			JSONObject jsonObject = new JSONObject();
			buildJson(jsonObject);
			return jsonObject.toString();
		} catch (Throwable e) {
		}
		return "";
	}
}
