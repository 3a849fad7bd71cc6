// Stand-in for the statistics SDK, which is not to be had here: a small working replacement
// holding only the members that com.tencent.wxop.stat.event.{StatEvent,CustomEvent,SessionEnvEvent} call.
package com.tencent.wxop.stat.event;

import org.json.JSONArray;
import org.json.JSONObject;

/** A custom event's id and payload: key-value properties, or raw content that replaces them. */
public class EventData {
	public String eventId;
	public JSONObject properties = new JSONObject();
	public JSONArray content;
}
