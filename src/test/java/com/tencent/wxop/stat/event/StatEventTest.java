/*
 * Checks the JSON that CustomEvent and SessionEnvEvent produce, under a Robolectric app whose
 * package info, manifest metadata and stat preferences are seeded in setUp. The custom-event test
 * covers the shared header fields, the merge of registered common values into kv, the ar form with
 * a duration, and the index rising between events; the session test covers the config and device
 * fields and the absence of version and channel.
 */
package com.tencent.wxop.stat.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.tencent.wxop.stat.StatConfig;
import com.tencent.wxop.stat.common.StatPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/**
 * The fr locale and a 360 by 640 dp screen at xhdpi (2 pixels per dp) are what the session test
 * reads back as lg fr, sr 720*1280 and dpi 320.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "fr-rFR-w360dp-h640dp-xhdpi")
public class StatEventTest {
	private static final String MID = "a1b2c3d4e5f6a7b8";
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Edits the package info Robolectric holds for the app, so the version and metadata set
		// here are what the events report.
		PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
		info.versionName = "2.4.1";
		Bundle meta = new Bundle();
		meta.putString(StatConfig.META_APP_KEY, "AK123");
		meta.putString(StatConfig.META_CHANNEL, "store");
		info.applicationInfo.metaData = meta;
		StatPreferences.get(context).edit()
				.putString(StatPreferences.CUSTOM_USER_ID, "driver-9")
				.putString(StatPreferences.MID, MID)
				.putString(StatPreferences.COMMON_KV + "track", "{\"from\":\"common\",\"shared\":\"common\"}")
				.commit();
	}

	@Test
	public void customEventGivesCommonFieldsAndKvOrContent() throws Exception {
		// Seconds, matching the ts and dts fields checked with a two-second margin.
		long now = System.currentTimeMillis() / 1000L;
		CustomEvent kvEvent = new CustomEvent(context, 7, "track", null);
		kvEvent.getEventData().properties.put("speed", 42).put("shared", "event");
		JSONObject json = new JSONObject(kvEvent.toJsonString());

		assertEquals("AK123", json.getString("ky"));
		assertEquals(EventType.CUSTOM.getValue(), json.getInt("et"));
		assertFalse(json.getString("ui").isEmpty());
		assertEquals("driver-9", json.getString("cui"));
		assertEquals("2.4.1", json.getString("av"));
		assertEquals("store", json.getString("ch"));
		assertEquals(MID, json.getString("mid"));
		assertEquals(7, json.getInt("si"));
		assertTrue(Math.abs(json.getLong("ts") - now) <= 2);
		assertTrue(Math.abs(json.getLong("dts") - now) <= 2);
		assertEquals("track", json.getString("ei"));
		JSONObject kv = json.getJSONObject("kv");
		assertEquals(42, kv.getInt("speed"));
		assertEquals("common", kv.getString("from"));
		assertEquals("common", kv.getString("shared")); // registered values overwrite the event's own
		assertFalse(json.has("ar") || json.has("du"));

		// A second event with the same id uses the content array instead, so it must carry ar and
		// no kv.
		CustomEvent arEvent = new CustomEvent(context, 7, "track", null);
		arEvent.getEventData().content = new JSONArray().put("p1");
		arEvent.setDuration(90);
		JSONObject ar = new JSONObject(arEvent.toJsonString());

		assertEquals(json.getInt("idx") + 1, ar.getInt("idx"));
		assertEquals("p1", ar.getJSONArray("ar").getString(0));
		assertFalse(ar.has("kv"));
		assertEquals(90, ar.getLong("du"));
	}

	@Test
	public void sessionEnvEventGivesConfigAndDeviceWithoutVersionOrChannel() throws Exception {
		ShadowBuild.setModel("Pixel 9");
		JSONObject cfg = new JSONObject().put("interval", 30);
		JSONObject json = new JSONObject(new SessionEnvEvent(context, 3, cfg, null).toJsonString());

		assertEquals("AK123", json.getString("ky"));
		assertEquals(EventType.SESSION_ENV.getValue(), json.getInt("et"));
		assertEquals(MID, json.getString("mid"));
		assertEquals(3, json.getInt("si"));
		assertTrue(json.has("ui") && json.has("ut") && json.has("idx") && json.has("ts"));
		// Version and channel belong only to the custom event, though the same metadata is
		// present.
		assertFalse(json.has("av") || json.has("ch"));
		assertEquals(30, json.getJSONObject("cfg").getInt("interval"));
		assertEquals("Pixel 9", json.getString("md"));
		assertEquals("fr", json.getString("lg"));
		assertEquals("720*1280", json.getString("sr"));
		assertEquals(320, json.getInt("dpi"));
	}
}
