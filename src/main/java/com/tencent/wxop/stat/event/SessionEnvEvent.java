/*
 * Reports a session's environment: the user type, an optional config object and an ncts flag, then
 * hands the same JSON object to EnvironmentCollector for the device fields.
 */
package com.tencent.wxop.stat.event;

import android.content.Context;

import com.tencent.wxop.stat.StatSpecifyReportedInfo;
import com.tencent.wxop.stat.common.EnvironmentCollector;
import com.tencent.wxop.stat.common.StatCommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionEnvEvent extends StatEvent {
	private EnvironmentCollector envCollector;
	private JSONObject config = null;

	public SessionEnvEvent(Context context, int sessionIndex, JSONObject config, StatSpecifyReportedInfo statSpecifyReportedInfo) {
		super(context, sessionIndex, statSpecifyReportedInfo);
		this.envCollector = new EnvironmentCollector(context);
		this.config = config;
	}

	@Override
	public EventType getEventType() {
		return EventType.SESSION_ENV;
	}

	@Override
	public boolean fillEventJson(JSONObject jsonObject) throws JSONException {
		if (this.userInfo != null) {
			jsonObject.put("ut", this.userInfo.getUserType());
		}
		// A null config leaves "cfg" out entirely rather than writing a JSON null.
		if (this.config != null) {
			jsonObject.put("cfg", this.config);
		}
		if (StatCommonUtil.isNctsEnabled(this.context)) {
			jsonObject.put("ncts", 1);
		}

		this.envCollector.collect(jsonObject, null);

		return true;
	}
}
