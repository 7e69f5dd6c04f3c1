package com.telvilor.radioAlfa_MJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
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
	private static final String PROMPT = "Kanal Vest - tryk på Play!";
	private ActivityController<RadioApp> controller;
	private RadioApp app;
	private ServerSocket held;
	private final List<Socket> heldClients = new CopyOnWriteArrayList<Socket>();

	private void launch() throws Exception {
		if (held == null) {
			Station.start();
		}
		controller = Robolectric.buildActivity(RadioApp.class).setup();
		app = controller.get();
	}

	@After
	public void close() throws Exception {
		if (app != null) {
			// the watchdog of a launch that never played would restart a later test's stream
			field("playing").setBoolean(app, true);
			controller.pause().stop().destroy();
		}
		if (held != null) {
			held.close();
			for (Socket client : heldClients) {
				client.close();
			}
		}
	}

	/** Holds port 80 in place of the station: each connection gets reply and then silence. */
	private void hold(final String reply) throws Exception {
		Station.stop();
		held = new ServerSocket();
		held.setReuseAddress(true);
		held.bind(new InetSocketAddress("127.0.0.1", 80));
		new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Socket client = held.accept();
						heldClients.add(client);
						client.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
					}
				} catch (IOException closed) {
				}
			}
		}).start();
	}

	private static Field field(String name) throws Exception {
		Field f = RadioApp.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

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

	private int image(int id) {
		return shadowOf(((ImageButton) view(id)).getDrawable()).getCreatedFromResId();
	}

	private static String nowPlaying() throws IOException {
		LocalDateTime now = LocalDateTime.now();
		return Station.song(now.toLocalDate(), now.getHour(), now.getMinute());
	}

	private void awaitPlaying() throws Exception {
		await("the station's song", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return view(R.id.eq).getVisibility() == View.VISIBLE && header().equals(nowPlaying());
			}
		});
	}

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
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void launchOpensTheRadioPageAndConnects() throws Exception {
		hold("");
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
		await("a connection", new Callable<Boolean>() {
			public Boolean call() {
				return heldClients.size() == 1 && header().equals("Opretter forbindelse...");
			}
		});
		assertEquals(R.drawable.play_buffer, image(R.id.playButton));
		assertNotNull(view(R.id.playButton).getAnimation());
	}
}
