package com.fenvono.adsapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads one image; the callback gets the bitmap, or null when it could not be had.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	public interface DIT {
		void getBitmap(Bitmap result);
	}

	private DIT callback;

	public DownloadImageTask(DIT callback) {
		this.callback = callback;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try {
			InputStream in = new URL(urls[0]).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		callback.getBitmap(result);
	}
}
