/*
 * Stand-in for Kanal Vest's stream server and playlist service, which can't be had here. It
 * serves both on 127.0.0.1:80 (stubs/hosts points their names here). /live streams stubs/tone.aac
 * in a loop, paced in real time, with icy-* headers and, every METAINT bytes, the song that the
 * rotation plays now as StreamTitle. /station/playlist/?dato=YYMMDD&time=H answers that hour's
 * "HH:MM<TAB>song" lines. The rotation plays stubs/songs.txt in turn, a song every 4 minutes.
 */
package station;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Station {
	private static final int METAINT = 4000;
	// tone.aac: 6 s of a 440 Hz tone, made with ffmpeg -f lavfi -i
	// sine=frequency=440:duration=6:sample_rate=22050 -af volume=0.5 -ac 1 -c:a aac -b:a 32k -f adts
	private static final int CLIP_SECONDS = 6;
	private static final Pattern PLAYLIST = Pattern.compile("/station/playlist/\\?dato=(\\d{6})&time=(\\d{1,2})");
	private static final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private static List<String> songs;
	private static ServerSocket server;
	private static Thread accepter;

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		final ServerSocket listener = new ServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress("127.0.0.1", 80));
		server = listener;
		accepter = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket client = listener.accept();
						clients.add(client);
						new Thread(new Runnable() {
							public void run() {
								serve(client);
							}
						}).start();
					}
				} catch (IOException closed) {
				}
			}
		});
		accepter.setDaemon(true);
		accepter.start();
	}

	/** Frees the port and closes every connection, which drops the streams. */
	public static synchronized void stop() throws Exception {
		if (server != null) {
			server.close();
			accepter.join();
			server = null;
		}
		for (Socket client : clients) {
			client.close();
		}
	}

	/** The song that the rotation plays on that date, in that hour, in that minute. */
	public static synchronized String song(LocalDate date, int hour, int minute) throws IOException {
		if (songs == null) {
			songs = Files.readAllLines(Paths.get("stubs/songs.txt"), StandardCharsets.UTF_8);
		}
		return songs.get((int) (((date.toEpochDay() * 24 + hour) * 15 + minute / 4) % songs.size()));
	}

	private static void serve(Socket client) {
		try {
			BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(),
					StandardCharsets.ISO_8859_1));
			String path = request.readLine().split(" ")[1];
			while (!request.readLine().isEmpty()) {
			}
			OutputStream out = client.getOutputStream();
			if (path.equals("/live")) {
				stream(out);
			} else if (path.startsWith("/station/playlist/")) {
				out.write(playlist(PLAYLIST.matcher(path)));
			} else {
				out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			}
			client.close();
		} catch (Exception gone) {
		} finally {
			clients.remove(client);
		}
	}

	/** That hour's songs, or 400 for a malformed dato or time. */
	private static byte[] playlist(Matcher query) throws IOException {
		LocalDate date = null;
		int hour = query.matches() ? Integer.parseInt(query.group(2)) : 24;
		try {
			date = LocalDate.parse(query.group(1), DateTimeFormatter.ofPattern("uuMMdd")
					.withResolverStyle(ResolverStyle.STRICT));
		} catch (RuntimeException malformed) {
		}
		if (date == null || hour > 23) {
			return "HTTP/1.0 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.UTF_8);
		}
		StringBuilder body = new StringBuilder("HTTP/1.0 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n");
		for (int minute = 0; minute < 60; minute += 4) {
			body.append(String.format("%02d:%02d\t%s\n", hour, minute, song(date, hour, minute)));
		}
		return body.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void stream(OutputStream socket) throws Exception {
		OutputStream out = new BufferedOutputStream(socket);
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/aac\r\nicy-name: Kanal Vest\r\n"
				+ "icy-description: Radio fra Vestjylland\r\nicy-genre: Pop\r\nicy-metaint: " + METAINT
				+ "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		byte[] clip = Files.readAllBytes(Paths.get("stubs/tone.aac"));
		long bytesPerSecond = clip.length / CLIP_SECONDS, start = System.currentTimeMillis();
		// The first two seconds go out at once, so that a player fills its buffer quickly.
		for (long sent = 0;; sent += METAINT) {
			for (int i = 0; i < METAINT; i++) {
				out.write(clip[(int) ((sent + i) % clip.length)]);
			}
			LocalDateTime now = LocalDateTime.now();
			byte[] title = ("StreamTitle='" + song(now.toLocalDate(), now.getHour(), now.getMinute()) + "';")
					.getBytes(StandardCharsets.UTF_8);
			byte[] meta = new byte[1 + (title.length + 15) / 16 * 16];
			meta[0] = (byte) ((title.length + 15) / 16);
			System.arraycopy(title, 0, meta, 1, title.length);
			out.write(meta);
			out.flush();
			Thread.sleep(Math.max(0, start + (sent - 2 * bytesPerSecond) * 1000 / bytesPerSecond
					- System.currentTimeMillis()));
		}
	}
}
