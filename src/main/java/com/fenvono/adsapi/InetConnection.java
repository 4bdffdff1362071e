/*
 * Checks whether the network is reachable by sending a GET to a fixed public host with a 3-second
 * connect timeout. On the UI thread it then reports onSuccess or onError to an optional
 * InternetListener. When a Context was given and the check passes, it also sends a base report
 * through postToServer. Each of the three static postToServer overloads builds a form body from
 * the language, package, version code and a device id hash, appends any extra params and sends it
 * with newCurl; they differ only in URL and User-Agent. They all wrap the caller's listener so
 * that a null or "FALSE" reply never reaches onSuccess, and any error reaches onError with an
 * empty message.
 */
package com.fenvono.adsapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class InetConnection extends AsyncTask<Void,Void,Boolean> {
	public interface InternetListener {
		void onSuccess();
		void onError();
	}
	/**
	 * Both fields stay null with the shorter constructors; a null callback means nobody is told
	 * the result, and a null ctx skips the server report.
	 */
	private InternetListener callback;
	private Context ctx;
	
	public InetConnection() {
		this.callback = null;
		this.ctx = null;
	}
	
	public InetConnection(InternetListener callback) {
		this.callback = callback;
		this.ctx = null;
	}
	
	public InetConnection(InternetListener callback, Context ctx) {
		this.callback = callback;
		this.ctx = ctx;
	}
	
	@Override
    protected void onPreExecute() {
			super.onPreExecute();
    }
	
		@Override
	protected Boolean doInBackground(Void... params) {
		// The result stays false unless the reply status is exactly 200, so any other code, a
		// timeout or an I/O failure all count as unreachable.
		boolean result = false;
		HttpGet request;
		HttpClient httpClient;
		final int TIMEOUT_MILLISEC = 3000;
		
		try {
			request = new HttpGet("http://www.google.com");
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MILLISEC); //set to 3 sec
			httpClient = new DefaultHttpClient(httpParameters);
			
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = true;
			}
		} catch (SocketTimeoutException e) {
			result = false;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Runs on the UI thread after doInBackground. On success with a context, it calls the
	 * default-endpoint overload with no listener and no extra params.
	 */
	protected void onPostExecute(Boolean result) {
		if (result) {
			if (ctx != null) { 
				InetConnection.postToServer(ctx, null, null);
			}
			if (callback != null) {
				callback.onSuccess();
			}
		} else {
			if (callback != null) {
				callback.onError();
			}
		}
	}
	
	/**
	 * A null UA is replaced by "newCurl" inside the newCurl constructor.
	 */
	public static void postToServer(final Context ctx, final String url, final newCurl.CurlListener lst, final String params, final String UA) {
		final newCurl.CurlListener f_lst = new newCurl.CurlListener() {
			@Override
			public void onSuccess(String value) {
				// newCurl passes "" to onSuccess as well, and this filter lets "" through, because
				// only null and the literal "FALSE" are dropped.
				if (lst != null && value!=null && !value.equals("FALSE")) {
					lst.onSuccess(value);
				}
			}

			@Override
			public void onError(String value) {
				if (lst != null) {
					lst.onError("");
				}
			}
		};
		
		// Stays 0 when the package lookup throws, so the request is still sent, with version=0.
		int version = 0;
		
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			version = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// For example, language "en", version 3 and params "a=1" give
		// "lang=en&package=<pkg>&version=3&deviceID=<uuid>&a=1"; a null or empty params string
		// adds nothing.
		String post = "lang=" + Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()) + "&package=" + ctx.getPackageName() + "&version=" + version + "&deviceID=" + getDeviceID(ctx);
		if (params != null && !params.isEmpty()) {
			post += "&" + params;
		}
		new newCurl(ctx, f_lst, url, post, UA).execute();
	}
	
	/**
	 * Same as the five-argument overload but with a fixed User-Agent.
	 */
	public static void postToServer(final Context ctx, final String url, final newCurl.CurlListener lst, final String params) {
		final newCurl.CurlListener f_lst = new newCurl.CurlListener() {
			@Override
			public void onSuccess(String value) {
				if (lst != null && value!=null && !value.equals("FALSE")) {
					lst.onSuccess(value);
				}
			}

			@Override
			public void onError(String value) {
				if (lst != null) {
					lst.onError("");
				}
			}
		};
		
		int version = 0;
		
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			version = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		String post = "lang=" + Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()) + "&package=" + ctx.getPackageName() + "&version=" + version + "&deviceID=" + getDeviceID(ctx);
		if (params != null && !params.isEmpty()) {
			post += "&" + params;
		}
		new newCurl(ctx, f_lst, url, post, "GameLikeApps API").execute();
	}
	
	/**
	 * Fixed endpoint and fixed User-Agent; this is the overload onPostExecute uses.
	 */
	public static void postToServer(final Context ctx, final newCurl.CurlListener lst, final String params) {
		final newCurl.CurlListener f_lst = new newCurl.CurlListener() {
			@Override
			public void onSuccess(String value) {
				if (lst != null && value!=null && !value.equals("FALSE")) {
					lst.onSuccess(value);
				}
			}

			@Override
			public void onError(String value) {
				if (lst != null) {
					lst.onError("");
				}
			}
		};
		
		int version = 0;
		
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			version = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		String post = "lang=" + Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()) + "&package=" + ctx.getPackageName() + "&version=" + version + "&deviceID=" + getDeviceID(ctx);
		if (params != null && !params.isEmpty()) {
			post += "&" + params;
		}
		new newCurl(ctx, f_lst, "https://api.gamelikeapps.com/server/android/main.php", post, "GameLikeApps API").execute();
	}
	
	/**
	 * Uses the same recipe as the Ads constructor, so both produce the same id on one device. A
	 * missing value becomes the string "null" through concatenation, so it still hashes the same
	 * way on each call. A negative serial hash is sign-extended to long, which sets all 32 high
	 * bits of the low word.
	 */
	public static String getDeviceID(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice;
		final String tmSerial;
		final String androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();

		androidId = "" + android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}
}
