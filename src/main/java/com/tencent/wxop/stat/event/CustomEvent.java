/*
 * Builds the JSON payload for a custom event: the event id, an optional duration, and then either
 * the raw content under "ar" or a key-value object under "kv". When no content is set, the event's
 * properties are first merged with the common key-values registered for its event id.
 * Serialization runs only through fillEventJson, which the base class calls from buildJson.
 */
package com.tencent.wxop.stat.event;

import android.content.Context;

import com.tencent.wxop.stat.StatServiceImpl;
import com.tencent.wxop.stat.StatSpecifyReportedInfo;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomEvent extends StatEvent {
	private long duration;

	protected EventData eventData;

	public CustomEvent(Context context, int sessionIndex, String eventId, StatSpecifyReportedInfo statSpecifyReportedInfo) {
		super(context, sessionIndex, statSpecifyReportedInfo);
		// -1 marks "no duration"; fillEventJson writes "du" only when the value is positive, so
		// zero is left out too.
		this.duration = -1L;
		this.eventData = new EventData();
		this.eventData.eventId = eventId;
	}

	/**
	 * JSONObject.put replaces existing entries, so a common key overwrites a property of the same
	 * name.
	 */
	private void loadCommonKeyValues() {
		if (this.eventData.eventId != null) {
			Properties commonKeyValues = StatServiceImpl.getCommonKeyValueForKVEvent(this.eventData.eventId);
			if (commonKeyValues != null && commonKeyValues.size() > 0) {
				// With no properties of its own, the event takes the common values whole;
				// otherwise they are added one by one.
				if (this.eventData.properties == null || this.eventData.properties.length() == 0) {
					this.eventData.properties = new JSONObject(commonKeyValues);
					return;
				}
				Iterator iterator = commonKeyValues.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					try {
						this.eventData.properties.put(entry.getKey().toString(), entry.getValue());
					} catch (JSONException jsonException) {
						jsonException.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public EventType getEventType() {
		return EventType.CUSTOM;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	@Override
	public boolean fillEventJson(JSONObject jsonObject) throws JSONException {
		jsonObject.put("ei", this.eventData.eventId);
		if (this.duration > 0L) {
			jsonObject.put("du", this.duration);
		}
		String dataKey = "ar";
		Object content = this.eventData.content;
		// Content wins: when it is set, the properties and common values are never sent.
		if (content == null) {
			loadCommonKeyValues();
			dataKey = "kv";
			content = this.eventData.properties;
		}
		jsonObject.put(dataKey, content);
		return true;
	}
	
	public EventData getEventData(){
		return this.eventData;
	}
}
