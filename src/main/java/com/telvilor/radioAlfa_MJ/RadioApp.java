/*
 * Plays an internet radio stream in a single activity. onCreate wires the views and then clicks
 * the play button, which starts a MultiPlayer on the stream URL; the player's callbacks post every
 * UI change to the UI thread through mHandler. A ViewFlipper switches between radio, playlist,
 * contact and about pages. The header TextView shows either the song title or a page title, and
 * last_songTitle keeps the song text while a page title covers it. Playlist loads go to
 * ProgressTask with a date-and-hour query, and volume is kept in step between the music stream and
 * a SeekBar.
 */
package com.telvilor.radioAlfa_MJ;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewFlipper;

import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * mp, headerTitle and last_songTitle are static, so setHeader can be static and a player left in
 * mp outlives any one instance of the activity.
 */
public class RadioApp extends Activity implements
OnTouchListener {
	private static final String radio_txt_sms = "Hej Kanal Vest, ";
	/**
	 * Also the playlist page's header title, so the header checks treat it as a page marker.
	 */
	private static final String radio_button_middle = "Playlist";
	private static final String radio_url = "http://www.kanalvest.example/";
	private static final String radio_nr_sms = "+4500000000";
	/**
	 * Idle header text; setHeader and updateNotification leave the header unchanged while it holds
	 * this object.
	 */
	private static final String radio_txt_header = "Kanal Vest - tryk på Play!";
	private static String url_stream = "http://stream.kanalvest.example/live";
	private static TextView headerTitle;
	ImageView eq;
	AnimationDrawable eqAnim;
	private SeekBar vSeekBar;
	private View viewRadio, viewContact;
	private Button viewButtonRadio, viewButtonContact, viewButtonPlaylist;
	private ListView viewPlaylist;
	private ImageButton datePicker;
	private AudioManager am;
	private Context context;
	private NotificationManager mNotificationManager;
	private ViewFlipper vf;
	private ImageButton qualityControl, playButton;
	AlphaAnimation alphaDown, alphaUp;
	/**
	 * The current player, or null when stopped. Scheduled restarts compare their captured player
	 * with this field by identity, so clearing or replacing it cancels them.
	 */
	private static MultiPlayer mp;
	private static String last_songTitle;
	/**
	 * Set false in playerStarted and true by the first PCM feed that reports isPlaying; the
	 * restart watchdog reads it.
	 */
	private boolean playing;
	/**
	 * Starts at 0, so the first playerException sees a huge gap since the last restart and
	 * restarts without delay.
	 */
	private long lastRestart;
	private TeleListener teleListener = new TeleListener();

	/**
	 * Created while the activity is constructed on the UI thread, so posted runnables run there
	 * and may touch views.
	 */
	private Handler mHandler = new Handler();
	private Activity activity;
	/**
	 * The same id is used to post the notification and to cancel it in onDestroy.
	 */
	private static final int APP_ID = 1221;

	/**
	 * Date and time shared by both picker dialogs; mYear of 0 marks them as not yet seeded from
	 * the clock.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	static final int DIALOG_ID_DATE = 0;
	static final int DIALOG_ID_TIME = 1;

	/**
	 * Does nothing when the header text already equals "main - sub". Otherwise it stores that
	 * string as the song title and posts an ongoing notification whose tap opens this activity.
	 */
	public void updateNotification(String main, String sub) {
		CharSequence head = headerTitle.getText();
		if (!head.equals(main + " - " + sub)) {
			last_songTitle = main + " - " + sub;
			// onDestroy cancels through this field inside a try block because it stays null until
			// this method has run once.
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.icon,
					getString(R.string.app_name), 0);
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			Intent contentIntent = new Intent(context, RadioApp.class);

			PendingIntent p = PendingIntent.getActivity(context, 0,
					contentIntent, 0);
			notification.setLatestEventInfo(this, main, sub, p);
			mNotificationManager.notify(APP_ID, notification);
			// These tests compare object identity with the page-title constants; the header text
			// is replaced only when none of them match.
			if (headerTitle.getText() != radio_button_middle
					&& headerTitle.getText() != "Kontakt os"
					&& headerTitle.getText() != "Om denne App"
					&& headerTitle.getText() != radio_txt_header)
				headerTitle.setText(last_songTitle);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Saved for the anonymous listeners, which need a Context and an Activity.
		context = this;
		activity = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		am = (AudioManager) getSystemService(AUDIO_SERVICE);
		initControls();
		// The listener stays registered with TelephonyManager for LISTEN_CALL_STATE until onDestroy.
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mTelephonyMgr.listen(teleListener,
				PhoneStateListener.LISTEN_CALL_STATE);
		playButton = (ImageButton) findViewById(R.id.playButton);
		// Runs the play listener from initControls: with mp null this starts the stream at launch;
		// if a player is still set, it stops it instead.
		playButton.performClick();

	}

	@Override
	public void onResume() {
		super.onResume();
		// The volume may have changed while the activity was away, so the bar is resynced.
		setVolume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				|| (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			// Returning false leaves the key unhandled, so the system still changes the volume;
			// onKeyUp reads again to pick up the new level.
			setVolume();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				|| (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			setVolume();
			return false;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Fades the pressed view; returning false lets the click listener still fire.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			v.startAnimation(alphaDown);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			v.startAnimation(alphaUp);
		}
		return false;
	}

	private void initControls() {
		// Press fades to 70% opacity and release fades back, each over 200 ms.
		alphaDown = new AlphaAnimation(1.0f, 0.7f);
		alphaUp = new AlphaAnimation(0.7f, 1.0f);
		alphaDown.setDuration(200L);
		alphaUp.setDuration(200L);

		final ImageButton logoImage = (ImageButton) findViewById(R.id.logoImage);
		logoImage.setOnTouchListener(this);
		logoImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(radio_url));
				startActivity(browserIntent);
			}
		});

		final ImageButton logoImage2 = (ImageButton) findViewById(R.id.logoImage2);
		logoImage2.setOnTouchListener(this);
		logoImage2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(radio_url));
				startActivity(browserIntent);
			}
		});
		ImageButton aboutLogo = (ImageButton) findViewById(R.id.aboutLogo);
		aboutLogo.setOnTouchListener(this);
		aboutLogo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://appmaker.example"));
				startActivity(browserIntent);
			}
		});


		viewRadio = findViewById(R.id.contentRadio);
		viewContact = findViewById(R.id.contentContact);
		viewPlaylist = (ListView) findViewById(R.id.contentPlaylist);

		vf = (ViewFlipper) findViewById(R.id.mainFlipper);

		headerTitle = (TextView) findViewById(R.id.headerTitle);
		headerTitle.setText(radio_txt_header);
		last_songTitle = "";

		viewButtonRadio = (Button) findViewById(R.id.viewRadio);
		viewButtonRadio.setOnTouchListener(this);
		viewButtonRadio.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vf.setBackgroundResource(R.drawable.content_bg);
				v.setBackgroundResource(R.drawable.button_black);
				viewButtonPlaylist.setBackgroundDrawable(null);
				viewButtonContact.setBackgroundDrawable(null);
				// Only a page title is swapped back for the saved song title; otherwise the header
				// already shows the song or the idle text.
				if (checkSongTitle()) {
					headerTitle.setText(last_songTitle);
					headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
					headerTitle.setGravity(Gravity.CENTER_VERTICAL);
					datePicker.setVisibility(View.GONE);
				}
				// Child indices 0 to 3 are the radio, playlist, contact and about pages, as the
				// buttons use them.
				vf.setDisplayedChild(0);
			}
		});
		viewButtonPlaylist = (Button) findViewById(R.id.viewPlaylist);
		viewButtonPlaylist.setOnTouchListener(this);
		viewButtonPlaylist.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vf.setBackgroundDrawable(null);
				viewButtonRadio.setBackgroundDrawable(null);
				v.setBackgroundResource(R.drawable.button_black);
				viewButtonContact.setBackgroundDrawable(null);
				
				Calendar c = Calendar.getInstance();
				// The year keeps its last two digits and the zero-based month gets 1 added. For
				// example March 5 at 9 o'clock gives month "03", day "05" and "&time=9", since the
				// hour is not padded.
				String cYear = Integer.toString(c.get(Calendar.YEAR))
						.substring(2);
				String cMonth = pad(
						Integer.toString(c.get(Calendar.MONTH) + 1), 2);
				String cDay = pad(Integer.toString(c.get(Calendar.DAY_OF_MONTH)),
						2);
				int cHour = c.get(Calendar.HOUR_OF_DAY);
				
				String urlString = "?dato=" + cYear + cMonth + cDay + "&time="
						+ cHour;
				
				new ProgressTask(activity, viewPlaylist, urlString).execute();

				// Saves the song title before the header is overwritten with the page title.
				setLastSongTitle();
				headerTitle.setText(radio_button_middle);
				headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
				headerTitle.setGravity(Gravity.CENTER);
				datePicker.setVisibility(View.VISIBLE);
				vf.setDisplayedChild(1);
			}
		});

		viewButtonContact = (Button) findViewById(R.id.viewContact);
		viewButtonContact.setOnTouchListener(this);
		viewButtonContact.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vf.setBackgroundResource(R.drawable.content_bg);
				viewButtonRadio.setBackgroundDrawable(null);
				viewButtonPlaylist.setBackgroundDrawable(null);
				v.setBackgroundResource(R.drawable.button_black);
				setLastSongTitle();
				headerTitle.setText("Kontakt os");
				headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
				headerTitle.setGravity(Gravity.CENTER);
				datePicker.setVisibility(View.GONE);
				vf.setDisplayedChild(2);
			}
		});

		ImageButton viewButtonAbout = (ImageButton) findViewById(R.id.viewAbout);
		viewButtonAbout.setOnTouchListener(this);
		viewButtonAbout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				viewButtonContact.setBackgroundDrawable(null);
				setLastSongTitle();
				headerTitle.setText("Om denne App");
				headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
				headerTitle.setGravity(Gravity.CENTER);
				datePicker.setVisibility(View.GONE);
				vf.setDisplayedChild(3);
			}
		});

		Button contactButtonPhone = (Button) findViewById(R.id.contactPhone);
		contactButtonPhone.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// ACTION_CALL places the call directly instead of opening the dialer.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri
						.parse("tel:" + radio_nr_sms));
				startActivity(intent);
			}
		});

		Button contactButtonSMS = (Button) findViewById(R.id.contactSMS);
		contactButtonSMS.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opens the messaging app with the number and the greeting text already filled in.
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.putExtra("sms_body", radio_txt_sms);
				sendIntent.putExtra("address", radio_nr_sms);
				sendIntent.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent);
			}
		});

		datePicker = (ImageButton) findViewById(R.id.datePicker);
		datePicker.setOnTouchListener(this);
		datePicker.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// the date dialog is shown on top; the time dialog follows after it
				showDialog(DIALOG_ID_TIME);
				showDialog(DIALOG_ID_DATE);
			}
		});
		// The date button shows only on the playlist page; the page buttons toggle it.
		datePicker.setVisibility(View.GONE);

		eq = (ImageView) findViewById(R.id.eq);
		eq.setVisibility(View.GONE);
		// The equalizer image's background is the animation that the player callbacks start and
		// stop.
		eqAnim = (AnimationDrawable) eq.getBackground();

		final Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.rotate_animation);

		playButton = (ImageButton) findViewById(R.id.playButton);
		playButton.setOnTouchListener(this);
		playButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// With no player, a rotating buffer icon is shown and a stream started; otherwise
				// the press stops playback.
				if (mp == null) {
					playButton.setImageResource(R.drawable.play_buffer);
					playButton.setPadding(0, 20, 0, 20);
					playButton.startAnimation(animation);
					startStream();
				} else if (mp != null) {
					stopStream();
				}
			}
		});

		// The bar runs from 0 to the music stream's maximum index, so progress maps one-to-one
		// onto volume.
		final int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		vSeekBar = (SeekBar) findViewById(R.id.seekBar1);
		vSeekBar.setMax(maxVolume);
		vSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Also fires for setProgress from setVolume, which writes the level just read back
				// to the stream; flag 0 shows no system volume UI.
				am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		});

		setVolume();
	}

	/**
	 * Stores the header text as the song title unless it is one of the three page titles.
	 */
	private void setLastSongTitle() {
		if (headerTitle.getText() != radio_button_middle
				&& headerTitle.getText() != "Kontakt os"
				&& headerTitle.getText() != "Om denne App") {
			last_songTitle = (String) headerTitle.getText();
		}
	}

	// true while the header shows a page title instead of the song title
	private boolean checkSongTitle() {
		if (headerTitle.getText() == radio_button_middle
				|| headerTitle.getText() == "Kontakt os"
				|| headerTitle.getText() == "Om denne App") {
			return true;
		} else {
			return false;
		}
	}

	private void setVolume() {
		// Copies the music stream's volume onto the bar.
		int curVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		vSeekBar.setProgress(curVolume);
	}

	// restarts the stream if playback has not begun by the time this runs
	class RestartStreamTimerTask extends TimerTask {
		// the player this task watches; a stop or a newer start takes it out of mp
		private final MultiPlayer player = mp;

		public RestartStreamTimerTask() {
		}

		/**
		 * Runs on the Timer's own thread and posts the restart to the UI thread, where it happens
		 * only while the watched player is still the current one.
		 */
		public void run() {
			mHandler.post(new Runnable() {
				public void run() {
					if (!playing && player != null && mp == player) {
						restartStream();
					}
				}
			});
		}
	}

	/**
	 * Any previous player is stopped first, and the play button stays unclickable until
	 * playerStarted enables it again.
	 */
	public void startStream() {
		stopStream();
		playButton.setClickable(false);
		final PlayerCallback playerCallback = new PlayerCallback() {
			public void playerStarted() {
				mHandler.post(new Runnable() {
					public void run() {
						playing = false;
						// Watchdog: if no PCM buffer has reported playback within 5000 ms, the
						// task restarts the stream. playing is reset to false just before, so only
						// a later feed callback, or a stop or new start, can cancel the restart.
						new Timer().schedule(new RestartStreamTimerTask(), 5000L);
						headerTitle.setText("Opretter forbindelse...");
						Animation animation = AnimationUtils.loadAnimation(
								context, R.anim.rotate_animation);
						playButton.setImageResource(R.drawable.play_buffer);
						playButton.setPadding(0, 40, 0, 40);
						playButton.startAnimation(animation);
						playButton.setClickable(true);
					}
				});
			}

			// Called repeatedly while audio is fed; each call with isPlaying true puts the UI in
			// its playing state and sets playing, which stops the watchdog from restarting.
			public void playerPCMFeedBuffer(final boolean isPlaying, int bufSizeMs,
					int bufCapacityMs) {
				mHandler.post(new Runnable() {
					public void run() {
						if (isPlaying) {
							playButton.setPadding(0, 0, 0, 0);
							playButton.clearAnimation();
							playButton.setImageResource(R.drawable.play_stop);
							playing = true;
							eq.setVisibility(View.VISIBLE);
							eqAnim.start();
							// The header now holds the connecting text, which matches no page
							// title, so setHeader replaces it with the saved song title.
							setHeader(last_songTitle);
						}
					}
				});
			}

			// Returns the button, header and equalizer to their idle state.
			public void playerStopped(int perf) {
				mHandler.post(new Runnable() {
					public void run() {
						playButton.setPadding(0, 0, 0, 0);
						playButton.clearAnimation();
						playButton.setImageResource(R.drawable.play_start);
						headerTitle.setText(radio_txt_header);
						headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
								15);
						headerTitle.setGravity(Gravity.CENTER_VERTICAL);
						eq.setVisibility(View.GONE);
						eqAnim.stop();
					}
				});
			}

			// Any player error leads to a full stop-and-start cycle with the same URL, on the UI
			// thread. An error within five seconds of the last restart waits five seconds first,
			// and a stop or new start in the meantime cancels it.
			public void playerException(Throwable t) {
				// Records the player that failed, so the delayed restart can tell whether it is
				// still the current one.
				final MultiPlayer player = mp;
				mHandler.postDelayed(new Runnable() {
					public void run() {
						if (player != null && mp == player) {
							restartStream();
						}
					}
				}, System.currentTimeMillis() - lastRestart < 5000L ? 5000L : 0L);
			}

			// Only the stream title and the icy name or description headers update the header.
			public void playerMetadata(final String key, final String value) {
				mHandler.post(new Runnable() {
					public void run() {
						if ("StreamTitle".equals(key)
								|| "icy-name".equals(key)
								|| "icy-description".equals(key)) {
							setHeader(value);
						}
					}
				});
			}

			public void playerAudioTrackCreated(AudioTrack atrack) {
			}
		};
		// mp is set before playAsync so that callbacks and the watchdog capture this player; the
		// callbacks come from other threads, which is why each one posts to mHandler.
		mp = new MultiPlayer(playerCallback, 2500, 700);
		mp.playAsync(url_stream);
	}

	/**
	 * The timestamp is taken before stopping, so the error back-off measures from the start of
	 * this restart.
	 */
	public void restartStream() {
		lastRestart = System.currentTimeMillis();
		stopStream();
		startStream();
	}

	/**
	 * Clearing mp orphans any pending watchdog or error restart, since they check mp against the
	 * player they captured.
	 */
	public void stopStream() {
		if (mp != null) {
			mp.stop();
			mp = null;
		}
	}

	/**
	 * Records the value even when a page title hides it, so returning to the radio page can show
	 * the latest title.
	 */
	public static void setHeader(String hdr) {
		last_songTitle = hdr;
		if (headerTitle.getText() != radio_button_middle
				&& headerTitle.getText() != "Kontakt os"
				&& headerTitle.getText() != "Om denne App"
				&& headerTitle.getText() != radio_txt_header)
			headerTitle.setText(last_songTitle);
	}

	/**
	 * The seed runs only while mYear is 0, so the first dialog opens at the current date and hour
	 * and later ones keep the chosen values.
	 */
	protected Dialog onCreateDialog(int id) {
		if (mYear == 0) {
			final Calendar c = Calendar.getInstance();
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);
			mHour = c.get(Calendar.HOUR_OF_DAY);
			mMinute = c.get(Calendar.MINUTE);
		}

		switch (id) {
		case DIALOG_ID_DATE:
			return new DatePickerDialog(this, mDateSetListener,
					mYear, mMonth, mDay);
		case DIALOG_ID_TIME:
			return new TimePickerDialog(this, mTimeSetListener,
					mHour, mMinute, true);
		default:
			return null;
		}
	}

	/**
	 * Only stores the date; the playlist is loaded when the time is set, which is why the time
	 * dialog sits beneath the date dialog.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
		}
	};

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;
			// Builds the same query format as the playlist button but from the chosen values; for
			// example, month 11 becomes "12" after adding 1 and padding.
			String cYear = Integer.toString(mYear).substring(2);
			String cMonth = pad(Integer.toString(mMonth + 1), 2);
			String cDay = pad(Integer.toString(mDay), 2);

			String urlString = "?dato=" + cYear + cMonth + cDay + "&time="
					+ mHour;
			
			new ProgressTask(activity, viewPlaylist, urlString).execute();

		}
	};

	/**
	 * Left-pads with zeros to the given length: "7" with size 2 gives "07", and strings already
	 * that long come back unchanged.
	 */
	public String pad(String ins, int size) {
		String padChar = "0";
		while (ins.length() < size)
			ins = padChar + ins;
		return ins;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(teleListener,
				PhoneStateListener.LISTEN_NONE);
		// Stops the player so that the stream does not keep playing after the activity is gone.
		if (mp != null) {
			mp.stop();
			mp = null;
		}
		try {
			mNotificationManager.cancel(APP_ID);
		} catch (Exception e) {
		}
	}

	/**
	 * Only a ringing phone stops playback; the stream is not restarted when the call ends.
	 */
	class TeleListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				// stopStream also clears mp, so a pending watchdog or error restart does nothing.
				if (mp != null)
					stopStream();
				break;
			}
		}
	}
}
