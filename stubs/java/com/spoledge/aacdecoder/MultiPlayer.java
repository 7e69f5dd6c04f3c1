/*
 * Stand-in for the aacdecoder library's MultiPlayer, which no registry serves, written from
 * RadioApp's calls. It plays for real: it opens a Shoutcast/Icecast stream with "Icy-MetaData: 1",
 * reports the icy-* headers and each in-band StreamTitle, and decodes the AAC (ADTS) audio with
 * the JAAD decoder into an AudioTrack. Every callback comes on the player's own thread.
 */
package com.spoledge.aacdecoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sourceforge.jaad.SampleBuffer;
import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.adts.ADTSDemultiplexer;

public class MultiPlayer {
	private final PlayerCallback callback;
	private final int audioBufferCapacityMs, decodeBufferCapacityMs;
	private final AtomicBoolean stopped = new AtomicBoolean();
	private volatile HttpURLConnection connection;
	private long decodedMs, decodingMs;

	public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
		this.callback = callback;
		this.audioBufferCapacityMs = audioBufferCapacityMs;
		this.decodeBufferCapacityMs = decodeBufferCapacityMs;
	}

	public void playAsync(final String url) {
		new Thread(new Runnable() {
			public void run() {
				play(url);
			}
		}, "MultiPlayer").start();
	}

	public void stop() {
		finish();
	}

	/**
	 * Runs once, from stop() or on a failure: closes the connection, which ends a blocked read,
	 * and reports the stop before whatever the caller starts next. perf is the decoding time as a
	 * percentage of the audio decoded.
	 */
	private boolean finish() {
		if (!stopped.compareAndSet(false, true)) {
			return false;
		}
		if (connection != null) {
			connection.disconnect();
		}
		callback.playerStopped(decodedMs == 0 ? 0 : (int) (decodingMs * 100 / decodedMs));
		return true;
	}

	private void play(String url) {
		callback.playerStarted();
		AudioTrack track = null;
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			connection = c;
			c.setRequestProperty("Icy-MetaData", "1");
			for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
				String key = c.getHeaderFieldKey(i).toLowerCase();
				if (key.startsWith("icy-")) {
					callback.playerMetadata(key, c.getHeaderField(i));
				}
			}
			ADTSDemultiplexer adts = new ADTSDemultiplexer(new IcyStream(c.getInputStream(),
					c.getHeaderFieldInt("icy-metaint", 0)));
			Decoder decoder = Decoder.create(adts.getDecoderInfo());
			SampleBuffer buffer = new SampleBuffer();
			buffer.setBigEndian(false);
			boolean feeding = false;
			while (!stopped.get()) {
				byte[] frame = adts.readNextFrame();
				long start = System.currentTimeMillis();
				decoder.decodeFrame(frame, buffer);
				decodingMs += System.currentTimeMillis() - start;
				if (track == null) {
					int rate = buffer.getSampleRate(), channels = buffer.getChannels();
					track = new AudioTrack(AudioManager.STREAM_MUSIC, rate,
							channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
							AudioFormat.ENCODING_PCM_16BIT, rate * channels * 2 * audioBufferCapacityMs / 1000,
							AudioTrack.MODE_STREAM);
					callback.playerAudioTrackCreated(track);
					track.play();
				}
				byte[] pcm = buffer.getData();
				track.write(pcm, 0, pcm.length);
				decodedMs += (long) (buffer.getLength() * 1000);
				if (!feeding && decodedMs >= decodeBufferCapacityMs) {
					feeding = true;
					callback.playerPCMFeedBuffer(true, (int) Math.min(decodedMs, audioBufferCapacityMs),
							audioBufferCapacityMs);
				}
			}
		} catch (Exception e) {
			if (finish()) {
				callback.playerException(e);
			}
		} finally {
			if (track != null) {
				track.release();
			}
		}
	}

	/**
	 * Takes the in-band metadata out of the audio: after every metaint bytes of audio comes a length
	 * byte (in 16-byte blocks) and that much text, such as "StreamTitle='Artist - Song';".
	 */
	private class IcyStream extends FilterInputStream {
		private final int metaint;
		private int left;

		IcyStream(InputStream in, int metaint) {
			super(in);
			this.metaint = metaint;
			left = metaint;
		}

		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (metaint > 0 && left == 0) {
				byte[] meta = new byte[Math.max(in.read(), 0) * 16];
				new DataInputStream(in).readFully(meta);
				String text = new String(meta, "UTF-8");
				int start = text.indexOf("StreamTitle='");
				if (start >= 0) {
					callback.playerMetadata("StreamTitle",
							text.substring(start + 13, text.indexOf("';", start)));
				}
				left = metaint;
			}
			int n = in.read(b, off, metaint > 0 ? Math.min(len, left) : len);
			left -= Math.max(n, 0);
			return n;
		}
	}
}
