/*
 * Runs one HTTP request on a background thread with AsyncTask and hands the response text to a
 * CurlListener on the UI thread. get_data does the network work and reads the whole body into a
 * string. It shares the error field with doInBackground, and onPostExecute passes that field to
 * onError when no response comes back. Redirects are not followed; for a 301 or 302 the Location
 * header takes the place of the body.
 */
package com.fenvono.adsapi;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sends post as a form POST, or a GET when post is null. onPostExecute passes a failure to onError
 * once, and any other result to onSuccess, even "", so listeners must check it.
 */
public class newCurl extends AsyncTask<Void, Integer, String> {//функция закачки из интернета
	private Context ctx;
	private String url;
	private String post;
	private CurlListener callback;
	private String UA;
	private String error;

	public interface CurlListener {
		void onSuccess(String response);
		void onError(String response);
	}

	public newCurl(Context ctx, CurlListener listener, String url, String post, String ua) {
		this.ctx = ctx;
		callback = listener;
		this.url = url;
		this.post = post;
		UA = ua;
		
		if (UA == null) {
			UA = "newCurl";
		}
		// A no-op listener stands in for null, so onPostExecute can call the callback without
		// checking it.
		if (callback == null) {
			callback = new CurlListener() {

				@Override
				public void onSuccess(String value) {
					//do nothing
				}

				@Override
				public void onError(String value) {
					//do nothing
				}
			};
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		String get=null;
		try {
			get = get_data();
		} catch (IOException e) {
			// This runs on the background thread; onPostExecute reports it on the UI thread.
			error = e.getMessage();
		}
		return get;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			callback.onError(error);
		} else {
			callback.onSuccess(result);
		}
	}

	public String get_data() throws IOException{
		String response = null;

		try {
			URLConnection conn;
			HttpURLConnection httpConnection;

			URL url = new URL(this.url);
			conn = url.openConnection();
			httpConnection = (HttpURLConnection) conn;
			if (post!=null) {
				httpConnection.setRequestMethod("POST");
			} else {
				httpConnection.setRequestMethod("GET");
			}
			httpConnection.setRequestProperty("User-Agent", UA);
			// This header is sent for GET requests as well; only the output stream and the request
			// method depend on post being non-null.
			httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (post != null) {
				httpConnection.setDoOutput(true);
			}
			httpConnection.setInstanceFollowRedirects(false);
			httpConnection.setDoInput(true);

			httpConnection.connect();

			if (post != null) {
				OutputStream os = httpConnection.getOutputStream();
				os.write(post.getBytes());
				os.flush();
				os.close();
			}

			InputStreamReader rd = new InputStreamReader(httpConnection.getInputStream());

			StringBuilder allpage = new StringBuilder();
			int n = 0;
			// Reads in chunks of up to 40000 chars until read returns -1; a read of 0 chars just
			// loops again.
			char[] buffer = new char[40000];
			while (n >= 0) {
				n = rd.read(buffer, 0, buffer.length);
				if (n > 0) {
					allpage.append(buffer, 0, n);
				}
			}
			response = allpage.toString();

			final int responseCode = httpConnection.getResponseCode();
			// For example, a 302 reply returns its Location value instead of the page text; if
			// that header is absent the result is null, so the caller gets onError.
			if (responseCode==302 || responseCode == 301) {
				response = httpConnection.getHeaderField("Location");
			}
		} catch(final Exception e) {
			error = e.getMessage();
		}

		return response;
	}
}
