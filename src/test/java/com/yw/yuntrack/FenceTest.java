/*
 * Drives the fence screens for device 101 against StandIn's server: listing and deleting fences,
 * creating and editing one through FenceEdit, searching places from FenceEdit, and reloading after
 * the server drops a fence. Screens launched for a result are built by hand from the intent
 * Robolectric recorded, and their results are fed back with receiveResult. The server starts with
 * one fence, Office, at latitude 22.5431 with radius 300.
 */
package com.yw.yuntrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.yw.model.GeoFence;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FenceTest extends StandIn {



	/** Logs in with device 101 and opens Fence from MainDevice's fence button, with the list loaded. */
	private Fence openFence() throws Exception {
		// Returns the intent the login flow ends on, which for this account must open MainDevice.
		Intent main = StandIn.logIn(1, "358899051000101", "123456");
		assertEquals(MainDevice.class.getName(), main.getComponent().getClassName());
		MainDevice device = Robolectric.buildActivity(MainDevice.class, main).setup().get();
		// The fence button may appear only after the device loads, so the test waits for it.
		StandIn.waitFor(() -> device.findViewById(R.id.fenceButton) != null);
		device.findViewById(R.id.fenceButton).performClick();
		Fence fence = Robolectric.buildActivity(Fence.class, shadowOf(device).getNextStartedActivity()).setup().get();
		StandIn.waitFor(() -> list(fence).getAdapter().getCount() == 1);
		return fence;
	}

	private static ListView list(Fence fence) {
		return (ListView) fence.findViewById(R.id.fence_list);
	}

	private static String rowText(Fence fence, int position, int id) {
		// Builds a fresh row from the adapter rather than reading the laid-out list, so no layout
		// pass is needed.
		View row = list(fence).getAdapter().getView(position, null, list(fence));
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Starts the activity the screen started for result and returns it. */
	private static <T extends Activity> T follow(Activity from, Class<T> type, Intent[] started) {
		// The intent is passed out through the array so the caller can later hand it to
		// receiveResult.
		started[0] = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(type, started[0]).setup().get();
	}

	/** Saves the form and hands FenceEdit's result back to Fence, which reloads its list. */
	private static void save(Fence fence, FenceEdit edit, Intent editIntent) throws Exception {
		// button2 saves the form; Fence is told of the result by hand, which is what makes it
		// reload.
		edit.findViewById(R.id.button2).performClick();
		StandIn.waitFor(edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		shadowOf(fence).receiveResult(editIntent, Activity.RESULT_OK, null);
	}


	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void fenceListsTheFencesAndLongPressDeletesOneAfterConfirming() throws Exception {
		Fence fence = openFence();
		assertEquals("Office", rowText(fence, 0, R.id.fenceName));
		assertEquals("22.5431", rowText(fence, 0, R.id.lat));
		assertEquals("300", rowText(fence, 0, R.id.radius));

		ListView list = list(fence);
		// Calls the long-click listener directly, as a real long press on the row would.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(fence.getString(R.string.delete_fence_msg),
				((TextView) confirm.findViewById(R.id.txt_title)).getText().toString());
		confirm.findViewById(R.id.btn_confirm).performClick();
		StandIn.waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(fence.getString(R.string.delete_fence_success), StandIn.toastText());
	}

	@Test
	public void newFenceTakesNameRadiusAlarmsAndMapCentreAndShowsInTheList() throws Exception {
		Fence fence = openFence();
		fence.findViewById(R.id.right_icon).performClick();
		Intent[] started = new Intent[1];
		FenceEdit edit = follow(fence, FenceEdit.class, started);
		assertEquals(101, started[0].getIntExtra("DeviceID", -1));

		// Saving with no name shows the empty-name toast and keeps the form open.
		edit.findViewById(R.id.button2).performClick();
		assertEquals(edit.getString(R.string.fence_name_empty), StandIn.toastText());
		assertFalse(edit.isFinishing());

		((EditText) edit.findViewById(R.id.edittext)).setText("Depot");
		SeekBar radius = (SeekBar) edit.findViewById(R.id.seekbar1);
		TextView radiusLabel = (TextView) edit.findViewById(R.id.textview2);
		// The label shows progress plus 100 metres: the bar's maximum reads 5000 m and 900 reads
		// 1000 m, the same offset that maps radius 300 to progress 200 when editing.
		radius.setProgress(radius.getMax());
		assertTrue(radiusLabel.getText().toString().contains(" 5000 m"));
		radius.setProgress(900);
		assertTrue(radiusLabel.getText().toString().contains(" 1000 m"));
		// The circle drawn over the map is as wide as 2000 m, the diameter of the 1000 m radius.
		assertEquals((int) edit.map.meterToPixel(2000, null), edit.findViewById(R.id.imageview1).getLayoutParams().width);
		((CheckBox) edit.findViewById(R.id.checkbox1)).setChecked(true);
		// The fence centre is taken from the map's centre at save time.
		edit.map.moveCamera(22.55, 114.05, false);
		save(fence, edit, started[0]);

		StandIn.waitFor(() -> list(fence).getAdapter().getCount() == 2);
		assertEquals("Depot", rowText(fence, 1, R.id.fenceName));
		shadowOf(list(fence)).performItemClick(1);
		// Opening the new row passes the saved fence to FenceEdit as FenceModel, so its stored
		// values can be read back.
		GeoFence saved = (GeoFence) shadowOf(fence).getNextStartedActivityForResult().intent.getSerializableExtra("FenceModel");
		assertEquals(1000, saved.getRadius());
		assertEquals(22.55, saved.getLatitude(), 1e-6);
		assertEquals(114.05, saved.getLongitude(), 1e-6);
		assertEquals("1", saved.getEntry());
		assertEquals("0", saved.getExit());
	}

	@Test
	public void editingAFenceUpdatesItAndTheListShowsTheChange() throws Exception {
		Fence fence = openFence();
		shadowOf(list(fence)).performItemClick(0);
		Intent[] started = new Intent[1];
		FenceEdit edit = follow(fence, FenceEdit.class, started);
		EditText name = (EditText) edit.findViewById(R.id.edittext);
		assertEquals("Office", name.getText().toString());
		assertEquals(200, ((SeekBar) edit.findViewById(R.id.seekbar1)).getProgress());

		name.setText("Head office");
		((SeekBar) edit.findViewById(R.id.seekbar1)).setProgress(400);
		save(fence, edit, started[0]);

		StandIn.waitFor(() -> list(fence).getAdapter().getCount() == 1
				&& "Head office".equals(rowText(fence, 0, R.id.fenceName)));
		assertEquals("500", rowText(fence, 0, R.id.radius));
		assertEquals("22.5431", rowText(fence, 0, R.id.lat));
	}

	@Test
	public void addressSearchSuggestsPlacesAndReturnsThemAsMarkers() throws Exception {
		Fence fence = openFence();
		fence.findViewById(R.id.right_icon).performClick();
		Intent[] editIntent = new Intent[1];
		FenceEdit edit = follow(fence, FenceEdit.class, editIntent);
		edit.findViewById(R.id.button3).performClick();
		Intent[] searchIntent = new Intent[1];
		SearchAddress search = follow(edit, SearchAddress.class, searchIntent);

		// Each keyword lists the stand-in's places whose name holds it.
		EditText box = (EditText) search.findViewById(R.id.AA_EditText_Box);
		ListView suggestions = (ListView) search.findViewById(R.id.AA_ListView);
		box.setText("depot");
		// Suggestions arrive after typing, so the adapter can still be null when the check first
		// runs.
		StandIn.waitFor(() -> suggestions.getAdapter() != null && "North Depot".equals(suggestions.getAdapter().getItem(0)));
		// Upper case finds the mixed-case name, and only one place holds market.
		box.setText("MARKET");
		StandIn.waitFor(() -> "Harbour Market".equals(suggestions.getAdapter().getItem(0)));
		assertEquals(1, suggestions.getCount());

		shadowOf(suggestions).performItemClick(0);
		StandIn.waitFor(search::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		// Passes SearchAddress's result intent back, so FenceEdit adds the chosen place as a
		// marker and centres the map on it.
		shadowOf(edit).receiveResult(searchIntent[0], Activity.RESULT_OK, shadowOf(search).getResultIntent());
		// The markers are a private field of the map, read by reflection.
		List<?> markers = (List<?>) field(edit.map, "searchMarkers");
		assertEquals(1, markers.size());
		assertEquals("Harbour Market", field(markers.get(0), "name"));
		assertEquals(22.521, edit.map.getCenterLat(), 1e-6);
		assertEquals(114.062, edit.map.getCenterLng(), 1e-6);

		// A keyword that matches no place searches to an empty list.
		edit.findViewById(R.id.button3).performClick();
		SearchAddress none = follow(edit, SearchAddress.class, searchIntent);
		((EditText) none.findViewById(R.id.AA_EditText_Box)).setText("Nowhere");
		// With no suggestion to pick, the search button finishes with an empty YWLatLngList.
		none.findViewById(R.id.AA_Button_Search).performClick();
		StandIn.waitFor(none::isFinishing);
		assertTrue(shadowOf(none).getResultIntent().getParcelableArrayListExtra("YWLatLngList").isEmpty());
	}

	@Test
	public void aFenceDeletedElsewhereBeforeTheReloadLeavesNoRow() throws Exception {
		Fence fence = openFence();
		shadowOf(list(fence)).performItemClick(0);
		Intent[] started = new Intent[1];
		FenceEdit edit = follow(fence, FenceEdit.class, started);
		edit.findViewById(R.id.button2).performClick();
		StandIn.waitFor(edit::isFinishing);
		// The fence is removed after the save but before Fence reloads, under the server lock.
		synchronized (StandIn.server) {
			StandIn.data().getJSONArray("geofences").remove(0);
		}
		shadowOf(fence).receiveResult(started[0], Activity.RESULT_OK, null);
		// Once the latest dialog has closed, the reload has settled and the list must be empty.
		StandIn.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, list(fence).getCount());
	}
}
