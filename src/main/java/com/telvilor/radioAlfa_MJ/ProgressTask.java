/*
 * Fetches a playlist over HTTP on a background thread and shows it as a two-line list. The
 * constructor stores the target ListView and a path suffix. onPreExecute shows a progress dialog.
 * doInBackground appends the suffix to a fixed base address, downloads the body and parses each
 * tab-separated line into a time/song map. onPostExecute dismisses the dialog and binds the maps
 * to the list through a SimpleAdapter. Arguments passed to execute are not read.
 */
package com.telvilor.radioAlfa_MJ;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class ProgressTask extends AsyncTask<String, Void, List<Map<String, String>>> {

	private ListView viewPlaylist;
	private ProgressDialog dialog;
	private Context context;
	private String urlString;

	// url to get the playlist
	private static final String url_playlist = "http://playlist-host.example/station/playlist/";  

	public ProgressTask(Activity activity, ListView listViewPlaylist, String urlString) {

		viewPlaylist = listViewPlaylist;
		context = activity;
		this.urlString = urlString;
		dialog = new ProgressDialog(context);

	}

	@Override
	protected List<Map<String, String>> doInBackground(final String... args) {

		String response = "";

		List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet();

		try 
		{
			request.setURI(new URI(url_playlist + urlString));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		try 
		{
			response = client.execute(request, new BasicResponseHandler());
		} catch (ClientProtocolException e) 
		{
			e.printStackTrace();
		} catch (IOException e) 
		{
			e.printStackTrace();
			// Only IOException returns early. A ClientProtocolException leaves response empty, which
			// splits into one blank line and yields the same empty list.
			return groupData;
		} finally {
			// Runs on every exit, including the early return, so the client built for this call
			// releases its connections.
			client.getConnectionManager().shutdown();
		}

		// each line holds "time<TAB>song"
		String[] pList = response.split("\n");

		for (String s: pList) {
			String[] sList = s.split("\t");
			// Lines without a tab are skipped, since String.split drops trailing empty pieces and
			// "12:05\t" yields one element. Fields past the second are ignored, so
			// "12:05\tSong\tx" gives time "12:05" and song "Song".
			if (sList.length < 2) {
				continue;
			}

			Map<String, String> group = new HashMap<String, String>();
			group.put("time", sList[0]);
			group.put("song", sList[1]);
			groupData.add(group);
		}
		return groupData;

	}

	@Override
	protected void onPreExecute() {
		dialog.setMessage("Loading. Please wait...");
		dialog.show();
	}
	@Override
	protected void onPostExecute(final List<Map<String, String>> result) {

		if (dialog.isShowing()) {
			dialog.dismiss();
		}

		String[] displayValues = {"time","song"};

		// The key array and id array pair up by position, putting time in text1 and song in text2.
		SimpleAdapter adapter = new SimpleAdapter(context, result, android.R.layout.simple_list_item_2, displayValues, new int[]{android.R.id.text1, android.R.id.text2});

		viewPlaylist.setAdapter(adapter);

	}


}
