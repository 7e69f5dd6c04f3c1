package com.telvilor.radioAlfa_MJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class RadioAppTest {
	/**
	 * Header shown while nothing plays: at creation, after a tap stops play, and after the phone
	 * rings.
	 */
	private static final String PROMPT = "Kanal Vest - tryk på Play!";
	private ActivityController<RadioApp> controller;
	private RadioApp app;
	/**
	 * Non-null only after hold has taken port 80; launch and close both branch on it.
	 */
	private ServerSocket held;
	private Thread holder;
	/**
	 * Copy-on-write because the holder thread adds sockets while the test thread reads the size
	 * and closes them.
	 */
	private final List<Socket> heldClients = new CopyOnWriteArrayList<Socket>();

	/**
	 * Station is skipped when hold already owns port 80, since both bind the same address.
	 * Station.start returns at once if the server is already running, so the server can stay up
	 * across tests.
	 */
	private void launch() throws Exception {
		if (held == null) {
			Station.start();
		}
		// setup runs create, start, resume and visible in one call.
		controller = Robolectric.buildActivity(RadioApp.class).setup();
		app = controller.get();
	}

	@After
	public void close() throws Exception {
		// app is null when a test has already destroyed the activity itself, which avoids a second
		// destroy.
		if (app != null) {
			controller.pause().stop().destroy();
		}
		if (held != null) {
			release();
			// The accepted sockets stay open after release, so they are closed here to drop the
			// app's held connections.
			for (Socket client : heldClients) {
				client.close();
			}
		}
	}

	/** Holds port 80 in place of the station: each connection gets reply and then silence. */
	private void hold(final String reply) throws Exception {
		// Frees port 80 first, because the bind below would fail while Station listens there.
		Station.stop();
		held = new ServerSocket();
		held.setReuseAddress(true);
		held.bind(new InetSocketAddress("127.0.0.1", 80));
		holder = new Thread(new Runnable() {
			public void run() {
				try {
					// Each client gets the reply and is then left open, so its reader blocks
					// instead of seeing end of stream. The loop ends only when release closes held
					// and accept throws.
					while (true) {
						Socket client = held.accept();
						heldClients.add(client);
						client.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
					}
				} catch (IOException closed) {
				}
			}
		});
		holder.start();
	}

	private void release() throws Exception {
		// Closing the socket breaks accept. join then waits until the thread stops adding to
		// heldClients and the port is free.
		held.close();
		holder.join();
	}

	/**
	 * The tests read the private static mp with get(null), which needs setAccessible.
	 */
	private static Field field(String name) throws Exception {
		Field f = RadioApp.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * Checks done before each wait, then sleeps 20 ms and runs the main looper's pending tasks, so
	 * callbacks posted from player threads take effect. Fails after 15 s of real time.
	 */
	private static void await(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * A fixed 300 ms pause and one idle, used where a test checks that something did not change or
	 * that a posted stop has finished.
	 */
	private void settle() throws Exception {
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends View> T view(int id) {
		return app.findViewById(id);
	}

	private String header() {
		return ((TextView) view(R.id.headerTitle)).getText().toString();
	}

	/**
	 * Resource id the button's drawable was created from, to compare with R.drawable values.
	 */
	private int image(int id) {
		return shadowOf(((ImageButton) view(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Uses the same song computation Station puts into StreamTitle. If the 4-minute slot rolls
	 * over during a wait, the next poll simply compares against the new song.
	 */
	private static String nowPlaying() throws IOException {
		LocalDateTime now = LocalDateTime.now();
		return Station.song(now.toLocalDate(), now.getHour(), now.getMinute());
	}

	private void awaitPlaying() throws Exception {
		await("the station's song", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Both conditions are needed: the equaliser view appears when playing, and the
				// header only matches once a StreamTitle has arrived.
				return view(R.id.eq).getVisibility() == View.VISIBLE && header().equals(nowPlaying());
			}
		});
	}

	/**
	 * With null this waits for the first adapter. With an earlier adapter it waits for a fresh
	 * fetch to replace it. Returns the new adapter.
	 */
	private ListAdapter awaitPlaylist(final ListAdapter before) throws Exception {
		final ListView list = view(R.id.contentPlaylist);
		await("the playlist", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter() != before;
			}
		});
		return list.getAdapter();
	}

	private Intent click(int id) {
		view(id).performClick();
		// Null when the click started no activity.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void launchOpensTheRadioPageAndConnects() throws Exception {
		// An empty reply leaves the connection open with nothing to read, so the app stays in its
		// connecting state.
		hold("");
		// Only create here, so the header can be checked before start and resume run.
		controller = Robolectric.buildActivity(RadioApp.class).create();
		app = controller.get();
		assertEquals(PROMPT, header());
		controller.start().resume().visible();
		assertEquals(View.GONE, view(R.id.datePicker).getVisibility());
		assertEquals(View.GONE, view(R.id.eq).getVisibility());
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		SeekBar bar = view(R.id.seekBar1);
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
		assertEquals(am.getStreamVolume(AudioManager.STREAM_MUSIC), bar.getProgress());
		// Exactly one connection and the connecting text, which shows the player tried once and is
		// now waiting.
		await("a connection", new Callable<Boolean>() {
			public Boolean call() {
				return heldClients.size() == 1 && header().equals("Opretter forbindelse...");
			}
		});
		// While connecting, the play button shows the buffering drawable and has an animation set.
		assertEquals(R.drawable.play_buffer, image(R.id.playButton));
		assertNotNull(view(R.id.playButton).getAnimation());
	}

	@Test
	public void playConnectsPlaysAndATapStops() throws Exception {
		launch();
		awaitPlaying();
		assertEquals(R.drawable.play_stop, image(R.id.playButton));
		assertTrue(((android.graphics.drawable.AnimationDrawable) view(R.id.eq).getBackground()).isRunning());
		view(R.id.playButton).performClick();
		settle();
		assertEquals(R.drawable.play_start, image(R.id.playButton));
		assertEquals(PROMPT, header());
		assertEquals(View.GONE, view(R.id.eq).getVisibility());
	}

	@Test
	public void nowPlayingTakesTitleNameAndDescriptionAndWaitsForTheRadioPage() throws Exception {
		// Headers with no body and no icy-metaint: the player reports the icy-* headers and then
		// gets no audio, so the description is the only title to show.
		hold("HTTP/1.0 200 OK\r\nicy-description: Vestjysk\r\nicy-genre: Pop\r\n\r\n");
		launch();
		await("the description", new Callable<Boolean>() {
			public Boolean call() {
				return header().equals("Vestjysk");
			}
		});
		// The pause checks that nothing later overwrites the description.
		settle();
		assertEquals("Vestjysk", header());
		view(R.id.viewContact).performClick();
		// A header set while another page shows is kept back, then shown when the radio page
		// returns.
		RadioApp.setHeader("Ny sang");
		assertEquals("Kontakt os", header());
		view(R.id.viewRadio).performClick();
		assertEquals("Ny sang", header());
	}

	@Test
	public void aDroppedStreamRestartsAndPlaysAgain() throws Exception {
		launch();
		awaitPlaying();
		// mp is static and is replaced when the stream restarts, so a new object shows the app
		// built a new player.
		final Object player = field("mp").get(null);
		// Stopping the server closes every client socket, which drops the running stream.
		Station.stop();
		Station.start();
		await("a new player", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return field("mp").get(null) != player;
			}
		});
		awaitPlaying();
	}

	@Test
	public void anUnreachableStationIsTriedAgainAfterFiveSeconds() throws Exception {
		// With nothing listening on port 80, the connection is refused.
		Station.stop();
		controller = Robolectric.buildActivity(RadioApp.class).setup();
		app = controller.get();
		final Object first = field("mp").get(null);
		// The first retry comes without moving the looper clock forward.
		await("a second try", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return field("mp").get(null) != first;
			}
		});
		final Object second = field("mp").get(null);
		assertNotNull(second);
		// Real time passing does not run the next try: Robolectric's paused main looper runs
		// delayed tasks only when idleFor advances its clock by 5 s.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(second, field("mp").get(null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNotNull(field("mp").get(null));
		assertTrue(field("mp").get(null) != second);
	}

	@Test
	public void aSilentStationIsRestartedAfterFiveSeconds() throws Exception {
		// The held port accepts but never answers, so the player waits silently.
		hold("");
		long start = System.currentTimeMillis();
		launch();
		await("a second connection", new Callable<Boolean>() {
			public Boolean call() {
				return heldClients.size() == 2;
			}
		});
		// The second connection must come no sooner than 5000 ms after launch.
		assertTrue(System.currentTimeMillis() - start >= 5000);
		settle();
		// Stopping play must cancel the pending restart: after another 5.5 s there is still no
		// third connection and no player.
		view(R.id.playButton).performClick();
		Thread.sleep(5500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, heldClients.size());
		assertNull(field("mp").get(null));
	}

	@Test
	public void ringingStopsTheStream() throws Exception {
		launch();
		awaitPlaying();
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Setting the shadow call state to ringing is enough to reach the app's phone-state
		// listener.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "12345678");
		settle();
		assertNull(field("mp").get(null));
		assertEquals(R.drawable.play_start, image(R.id.playButton));
		assertEquals(PROMPT, header());
	}

	@Test
	public void volumeBarFollowsAndSetsTheMusicVolume() throws Exception {
		launch();
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		SeekBar bar = view(R.id.seekBar1);
		// Moving the bar sets the music stream volume directly.
		bar.setProgress(3);
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// Volume-up is not consumed (the call returns false), but the bar is resynced from
		// AudioManager.
		assertTrue(!app.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(5, bar.getProgress());
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		// Resuming also reads the current volume into the bar.
		controller.pause().resume();
		assertEquals(2, bar.getProgress());
	}

	@Test
	public void pressingAButtonFadesItAndStillClicks() throws Exception {
		launch();
		View contact = view(R.id.viewContact);
		// The arguments are downTime, eventTime, action, x, y and metaState; a down event starts
		// the alphaDown animation.
		contact.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertSame(app.alphaDown, contact.getAnimation());
		Transformation faded = new Transformation();
		app.alphaDown.setStartTime(0);
		// 200 ms after its start time, alphaDown's transformation has reached alpha 0.7.
		app.alphaDown.getTransformation(200, faded);
		assertEquals(0.7f, faded.getAlpha(), 0.001);
		// Releasing switches to alphaUp, and the click still goes through and opens the contact
		// page.
		contact.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		assertSame(app.alphaUp, contact.getAnimation());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Kontakt os", header());
	}

	@Test
	public void notificationIsPostedOnceShownAndCancelledOnDestroy() throws Exception {
		launch();
		awaitPlaying();
		// The header shows the title and artist joined as "A - B".
		app.updateNotification("A", "B");
		assertEquals("A - B", header());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Looks up the notification by id 1221, which must be ongoing and open RadioApp when
		// tapped.
		Notification posted = shadowOf(nm).getNotification(1221);
		assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(RadioApp.class.getName(), opens.getComponent().getClassName());
		app.updateNotification("A", "B");
		// A second update with the same text leaves the same Notification object posted.
		assertSame(posted, shadowOf(nm).getNotification(1221));
		controller.pause().stop().destroy();
		// Cleared so close does not destroy the activity a second time.
		app = null;
		assertEquals(0, shadowOf(nm).size());
		assertNull(field("mp").get(null));
	}

	@Test
	public void pageButtonsFlipPagesTitlesAndHighlights() throws Exception {
		launch();
		awaitPlaying();
		ViewFlipper pages = view(R.id.mainFlipper);
		// Pages 1 to 3 belong to these buttons; page 0 is the radio page.
		int[] buttons = {R.id.viewPlaylist, R.id.viewContact, R.id.viewAbout};
		String[] titles = {"Playlist", "Kontakt os", "Om denne App"};
		for (int page = 1; page <= 3; page++) {
			view(buttons[page - 1]).performClick();
			if (page == 1) {
				// a fetch still running at the end would finish in a later test
				awaitPlaylist(null);
			}
			assertEquals(page, pages.getDisplayedChild());
			assertEquals(titles[page - 1], header());
			// The date picker shows only on the playlist page.
			assertEquals(page == 1 ? View.VISIBLE : View.GONE, view(R.id.datePicker).getVisibility());
		}
		// Only the selected page's button has a background.
		assertNull(view(R.id.viewContact).getBackground());
		view(R.id.viewRadio).performClick();
		assertEquals(0, pages.getDisplayedChild());
		assertEquals(nowPlaying(), header());
		assertNotNull(view(R.id.viewRadio).getBackground());
		assertNull(view(R.id.viewPlaylist).getBackground());
	}

	@Test
	public void playlistListsThisHourWhileADialogShows() throws Exception {
		launch();
		view(R.id.viewPlaylist).performClick();
		// The progress dialog must be showing while the fetch runs and be gone once rows arrive.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		ListAdapter rows = awaitPlaylist(null);
		LocalDateTime now = LocalDateTime.now();
		// Station sends one line per 4-minute slot, 60 / 4 = 15 rows, starting at HH:00.
		assertEquals(15, rows.getCount());
		Map<?, ?> first = (Map<?, ?>) rows.getItem(0);
		assertEquals(String.format("%02d:00", now.getHour()), first.get("time"));
		assertEquals(Station.song(now.toLocalDate(), now.getHour(), 0), first.get("song"));
		assertTrue(!progress.isShowing());
	}

	@Test
	public void aRefusedOrUnreachablePlaylistIsEmpty() throws Exception {
		launch();
		// Stops play first, then hold answers every request with 400, which the app shows as an
		// empty list.
		view(R.id.playButton).performClick();
		hold("HTTP/1.0 400 Bad Request\r\n\r\n");
		view(R.id.viewPlaylist).performClick();
		ListAdapter refused = awaitPlaylist(null);
		assertEquals(0, refused.getCount());
		// After release nothing listens on the port, and an unreachable server also gives an empty
		// list.
		release();
		view(R.id.viewPlaylist).performClick();
		assertEquals(0, awaitPlaylist(refused).getCount());
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void pickedDateAndHourFetchThatPlaylist() throws Exception {
		launch();
		view(R.id.viewPlaylist).performClick();
		ListAdapter thisHour = awaitPlaylist(null);
		view(R.id.datePicker).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months start at zero, so 2 is March, matching LocalDate.of(2024, 3, 5)
		// below.
		date.updateDate(2024, 2, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = null;
		// Confirming the date opens a time picker, found here among the shown dialogs.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown instanceof TimePickerDialog) {
				time = (TimePickerDialog) shown;
			}
		}
		// Only the hour is used: 9:30 fetches the 09 hour, whose first row is "09:00".
		time.updateTime(9, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Map<?, ?> first = (Map<?, ?>) awaitPlaylist(thisHour).getItem(0);
		assertEquals("09:00", first.get("time"));
		assertEquals(Station.song(LocalDate.of(2024, 3, 5), 9, 0), first.get("song"));
	}

	@Test
	public void contactCallsAndTextsTheStation() throws Exception {
		launch();
		// The phone button starts a direct call and the SMS button opens a message with the number
		// and a greeting filled in.
		Intent call = click(R.id.contactPhone);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+4500000000", call.getDataString());
		Intent sms = click(R.id.contactSMS);
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("+4500000000", sms.getStringExtra("address"));
		assertEquals("Hej Kanal Vest, ", sms.getStringExtra("sms_body"));
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
	}

	@Test
	public void logosOpenTheirSites() throws Exception {
		launch();
		// Both station logos open the same site; the about logo opens another.
		assertEquals("http://www.kanalvest.example/", click(R.id.logoImage).getDataString());
		assertEquals("http://www.kanalvest.example/", click(R.id.logoImage2).getDataString());
		Intent maker = click(R.id.aboutLogo);
		assertEquals(Intent.ACTION_VIEW, maker.getAction());
		assertEquals("http://appmaker.example", maker.getDataString());
	}
}
