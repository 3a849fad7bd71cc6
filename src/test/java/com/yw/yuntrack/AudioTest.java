/*
 * Drives the Audio screen for device 101 against StandIn's server: listing clips a page at a time,
 * picking up new uploads, downloading a clip once and playing it, deleting after confirmation, and
 * asking the device to record. Each test logs in and walks More and Command to reach Audio, seeds
 * clips straight into StandIn's data under its lock, and waits on the adapter or player state. The
 * playback tests set the duration reported by Robolectric's media player shadow before playing.
 */
package com.yw.yuntrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.yw.audio.MListView;
import com.yw.audio.RecordDownloader;
import com.yw.audio.RecordFileStore;
import com.yw.audio.VoiceRecord;
import com.yw.audio.VoiceRecordAdapter;
import com.yw.views.BottomMessageDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioTest extends StandIn {
	private ActivityController<Audio> controller;


	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			controller.pause().stop().destroy(); // ends the 5 s poll thread
		}
	}

	/** Logs in to device 101 and opens its voice clips from Command's voice entry. */
	private Audio openAudio() throws Exception {
		DeviceMenuTest.logIn(1, "358899051000101", "123456", "GT-5016");
		More more = DeviceMenuTest.openMore(101, "GT-5016");
		more.findViewById(R.id.btn_commom_directive).performClick();
		Command command = DeviceMenuTest.next(more, Command.class);
		ListView commands = command.findViewById(R.id.lvControl);
		// Command's last row is the voice entry; its intent must name Audio and carry device 101
		// before the screen is built from it.
		DeviceMenuTest.clickRow(commands, commands.getAdapter().getCount() - 1);
		Intent intent = shadowOf(command).getNextStartedActivity();
		assertEquals(Audio.class.getName(), intent.getComponent().getClassName());
		assertEquals(101, intent.getIntExtra("DeviceID", -1));
		// Kept in the field so tearDown can take the activity down.
		controller = Robolectric.buildActivity(Audio.class, intent).setup();
		return controller.get();
	}

	private static MListView list(Audio audio) {
		return audio.findViewById(R.id.list_view);
	}

	private static VoiceRecordAdapter clips(Audio audio) {
		// The list carries header views, so its adapter wraps the clip adapter and must be
		// unwrapped.
		return (VoiceRecordAdapter) ((HeaderViewListAdapter) list(audio).getAdapter()).getWrappedAdapter();
	}

	private static String id(Audio audio, int position) {
		return ((VoiceRecord) clips(audio).getItem(position)).getId();
	}

	/** A clip the device uploads to the service. */
	private static void addClip(int id) throws Exception {
		// Locks on StandIn's server so the clip is not added while it is serving a request from
		// another thread.
		synchronized (StandIn.server) {
			StandIn.data().getJSONArray("voices").put(new JSONObject().put("VoiceId", id).put("DeviceID", 101)
					.put("Path", "http://api.tracker.example/voice/101-1.wav").put("CreateTime", "2024/05/15 08:00:00")
					.put("Length", 2).put("Source", 1));
		}
	}

	private static int iconRes(ImageView icon) {
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listsClipsLoadsOlderPagesAndAppendsNewOnes() throws Exception {
		// Thirty clips, 3 to 32, on top of the server's existing clips 1 and 2; the first page
		// holds the newest 30, oldest first.
		for (int id = 3; id <= 32; id++) {
			addClip(id);
		}
		Audio audio = openAudio();
		StandIn.waitFor(() -> clips(audio).getCount() == 30);
		assertEquals("3", id(audio, 0));
		assertEquals("32", id(audio, 29));

		// The list opens on the newest clip; dragged down past the oldest, it loads the page before.
		DeviceMenuTest.pullDown(list(audio), 10000);
		StandIn.waitFor(() -> clips(audio).getCount() == 32);
		assertEquals("1", id(audio, 0));
		assertEquals("2", id(audio, 1));

		// No user action follows: the new clip reaches the list through the screen's periodic
		// poll.
		addClip(33);
		StandIn.waitFor(() -> clips(audio).getCount() == 33);
		assertEquals("33", id(audio, 32));
	}

	@Test
	public void tappingAClipDownloadsItOnceAndPlaysIt() throws Exception {
		// Every clip reports 1000 ms, so the 2 s idle below runs past its end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Audio audio = openAudio();
		StandIn.waitFor(() -> clips(audio).getCount() == 2);
		// The adapter's private player is read by reflection to watch the playback state.
		Field field = VoiceRecordAdapter.class.getDeclaredField("player");
		field.setAccessible(true);
		MediaPlayer player = (MediaPlayer) field.get(clips(audio));
		File file = new File(audio.getFilesDir(), "TestRecord/101-1.wav");

		View row = clips(audio).getView(0, null, list(audio));
		ImageView icon = row.findViewById(R.id.iv_play_icon);
		row.findViewById(R.id.message_container).performClick();
		StandIn.waitFor(player::isPlaying);
		// The stored file must match the server's copy byte for byte, and the player must be
		// playing that local file.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/www/voice/101-1.wav").toPath()), Files.readAllBytes(file.toPath()));
		assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(player).getDataSource());
		// While playing, the icon cycles through animation frames; either of the two checked
		// frames proves it is moving.
		StandIn.waitFor(() -> iconRes(icon) == R.drawable.yw_icon_animation1 || iconRes(icon) == R.drawable.yw_icon_animation3);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the clip ends
		// After the end the icon settles on frame 4.
		StandIn.waitFor(() -> !player.isPlaying() && iconRes(icon) == R.drawable.yw_icon_animation4);

		// Tapping it again plays the stored file without fetching it again.
		assertTrue(file.setLastModified(1000000000L));
		row.findViewById(R.id.message_container).performClick();
		StandIn.waitFor(player::isPlaying);
		assertEquals(1000000000L, file.lastModified());
	}

	@Test
	public void longPressDeletesAClipAfterConfirming() throws Exception {
		Audio audio = openAudio();
		StandIn.waitFor(() -> clips(audio).getCount() == 2);
		// Long-pressing the second row, clip 2, must leave only clip 1, both in the list and in
		// StandIn's data.
		clips(audio).getView(1, null, list(audio)).findViewById(R.id.message_container).performLongClick();
		BottomMessageDialog confirm = DeviceMenuTest.latestDialog(BottomMessageDialog.class);
		assertEquals(audio.getString(R.string.delete_voice_confirm),
				((TextView) confirm.findViewById(R.id.txt_title)).getText().toString());
		confirm.confirmButton.performClick();
		DeviceMenuTest.awaitToast(R.string.msg_delete_success);
		assertEquals(1, clips(audio).getCount());
		assertEquals("1", id(audio, 0));
		JSONArray kept = StandIn.data().getJSONArray("voices");
		assertEquals(1, kept.length());
		assertEquals(1, kept.getJSONObject(0).getInt("VoiceId"));
	}

	@Test
	public void recordButtonAsksTheDeviceToRecord() throws Exception {
		Audio audio = openAudio();
		audio.findViewById(R.id.request).performClick();
		Dialog length = ShadowDialog.getLatestDialog();
		assertEquals(audio.getString(R.string.set_voice_record_len),
				((TextView) length.findViewById(R.id.text_title)).getText().toString());
		// The spinner's second entry, sent as the 60 in SREC 60 for device 101.
		DeviceMenuTest.find(length.findViewById(R.id.container), Spinner.class).get(0).setSelection(1);
		length.findViewById(R.id.ok).performClick();
		DeviceMenuTest.awaitToast(R.string.sent_successfully);
		JSONArray sent = StandIn.data().getJSONArray("commands");
		JSONObject last = sent.getJSONObject(sent.length() - 1);
		assertEquals("SREC 60 101", last.getString("CommandType") + " " + last.getString("CommandParam") + " " + last.getInt("DeviceID"));
	}

	private static MediaPlayer player(Audio audio) throws Exception {
		Field field = VoiceRecordAdapter.class.getDeclaredField("player");
		field.setAccessible(true);
		return (MediaPlayer) field.get(clips(audio));
	}

	@Test
	public void aClipStoppedByLeavingTheScreenPlaysAgainOnTheNextTap() throws Exception {
		// A 10 s clip is still playing when the screen pauses, and the pause must stop it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		Audio audio = openAudio();
		StandIn.waitFor(() -> clips(audio).getCount() == 2);
		MediaPlayer player = player(audio);
		View row = clips(audio).getView(0, null, list(audio));
		row.findViewById(R.id.message_container).performClick();
		StandIn.waitFor(player::isPlaying);
		controller.pause().resume();
		assertFalse(player.isPlaying());
		// The same row's next tap must start playback again after the pause stopped it.
		row.findViewById(R.id.message_container).performClick();
		StandIn.waitFor(player::isPlaying);
	}

	@Test
	public void holdingAClipAsksToDeleteItWithoutPlayingIt() throws Exception {
		Audio audio = openAudio();
		StandIn.waitFor(() -> clips(audio).getCount() == 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View bubble = DeviceMenuTest.find(list(audio), android.widget.RelativeLayout.class).stream()
				.filter(v -> v.getId() == R.id.message_container).findFirst().get();
		long t = SystemClock.uptimeMillis();
		// The finger stays down for a full second, past the long-press timeout, so the delete
		// dialog opens before it lifts.
		bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		DeviceMenuTest.latestDialog(BottomMessageDialog.class);
		// Lifting after the long press must not count as a tap: no file is downloaded and nothing
		// plays.
		bubble.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1000); // time enough for a download that a click would start
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(audio.getFilesDir(), "TestRecord/101-1.wav").exists());
		assertFalse(player(audio).isPlaying());
	}

	@Test
	public void aDownloadBrokenOffKeepsNoFileSoTheNextTapFetchesItAgain() throws Exception {
		// Yields 100 zero bytes, then fails as a dropped connection would.
		InputStream broken = new SequenceInputStream(new ByteArrayInputStream(new byte[100]), new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		});
		// A write broken off midway returns null and leaves no file, so a later download of the
		// same name is attempted afresh and here returns 0.
		assertNull(new RecordFileStore().writeStream("TestRecord/", "101-1.wav", broken));
		assertEquals(0, RecordDownloader.downloadToFile("http://api.tracker.example/voice/101-1.wav", "TestRecord/", "101-1.wav"));
	}
}
