package com.yw.yuntrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import app.db.LocationDao;

import com.yw.maputils.YWMap;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;


@RunWith(RobolectricTestRunner.class)
public class PanoTest extends StandIn {



	/** MainDevice's street-view button, once GetLocation has placed the device. */
	private Intent streetViewIntent() throws Exception {
		MainDevice main = Robolectric.buildActivity(MainDevice.class, StandIn.logIn(1, "358899051000101", "123456")).setup().get();
		ShadowActivity shadow = shadowOf(main);
		Intent[] next = new Intent[1];
		StandIn.waitFor(() -> {
			main.findViewById(R.id.streetViewButton).performClick();
			next[0] = shadow.getNextStartedActivity();
			return next[0] != null;
		});
		assertEquals(PanoViewNew.class.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Device 101 reports its last position moved north. */
	private static double moveDevice() throws Exception {
		synchronized (StandIn.server) {
			JSONArray positions = StandIn.data().getJSONArray("devices").getJSONObject(0).getJSONArray("Positions");
			JSONArray last = positions.getJSONArray(positions.length() - 1);
			// Index 1 of the last position array gets 0.01 added, so for example 22.5 becomes
			// 22.51, and that new value is returned for the later comparison.
			last.put(1, last.getDouble(1) + 0.01);
			return last.getDouble(1);
		}
	}

	private static void assertFollows(FragmentActivity screen, double lat) throws Exception {
		// Doubles are compared exactly, so the value passed, the stored latitude and the map
		// centre must be the very same number; the app's database must hold it first, then the map
		// fragment must be centred on it.
		StandIn.waitFor(() -> new LocationDao().getLocation(101) != null && new LocationDao().getLocation(101).getLatitude() == lat);
		YWMap map = (YWMap) screen.getSupportFragmentManager().findFragmentById(R.id.map_fl);
		StandIn.waitFor(() -> map.getCenterLat() == lat);
		assertNotEquals(View.VISIBLE, screen.findViewById(R.id.error_text).getVisibility());
	}

	@Test
	public void panoViewNewShowsTheDeviceAndFollowsItsLocation() throws Exception {
		PanoViewNew pano = Robolectric.buildActivity(PanoViewNew.class, streetViewIntent()).setup().get();
		StandIn.waitFor(() -> pano.findViewById(R.id.pano_ll).getVisibility() == View.VISIBLE);
		assertNotNull(pano.getSupportFragmentManager().findFragmentById(R.id.pano_ll).getView());
		double first = new LocationDao().getLocation(101).getLatitude();
		assertFollows(pano, first);

		double moved = moveDevice();
		// Moves the main looper's clock on 15 seconds so delayed tasks the screen has posted run
		// before assertFollows waits for the new latitude.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertFollows(pano, moved);
	}

	@Test
	public void panoViewNewShowsTheErrorWhereNoPanoramaLoads() throws Exception {
		// Extras of 0.0 for lat and lng replace the device's position in the intent, and the
		// screen must then show its error text.
		Intent intent = streetViewIntent().putExtra("lat", 0.0).putExtra("lng", 0.0);
		PanoViewNew pano = Robolectric.buildActivity(PanoViewNew.class, intent).setup().get();
		StandIn.waitFor(() -> pano.findViewById(R.id.error_text).getVisibility() == View.VISIBLE);
	}

	@Test
	public void panoViewShowsTheDeviceWithThePanoramaViewAndFollowsIt() throws Exception {
		// Copies MainDevice's intent but retargets it to PanoView, adding the DeviceID 101 that
		// this screen reads.
		Intent intent = new Intent(streetViewIntent()).setClass(App.getInstance(), PanoView.class).putExtra("DeviceID", 101);
		PanoView pano = Robolectric.buildActivity(PanoView.class, intent).setup().get();
		assertNotNull(pano.findViewById(R.id.panoramaview));
		assertFollows(pano, new LocationDao().getLocation(101).getLatitude());

		double moved = moveDevice();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertFollows(pano, moved);
	}
}
