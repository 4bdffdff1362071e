/*
 * Holds a message, with the link appended on a new line, and either a bitmap or a picture URL.
 * With a stored access token the caller posts straight away; otherwise authorize gets a request
 * token on a worker thread, shows the login page in a WebView dialog, catches the callback
 * address, swaps the verifier for an access token on another thread, stores it and posts. Network
 * calls run off the UI thread, and SnAPI's callbacks and progress changes go through
 * runOnUiThread. Every failure ends in fail, which hides the progress and calls onError.
 */
package com.fenvono.snapinew;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvono.adsapi.DownloadImageTask;
import com.fenvono.adsapi.ObscuredSharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Posts one tweet for SnAPI, with a picture given as a bitmap or by URL. Without a stored access
 * token, authorize() signs the player in on Twitter's page first; the token is then kept in the
 * game's preferences. The result goes to SnAPI's Twitter callback on the UI thread.
 */
public class TwitterApp {
    /**
     * The login page redirects here after sign-in; the WebView catches it and never loads it.
     */
    private static final String CALLBACK_URL = "snapi-twitter://callback";
    /**
     * Preference keys of the access token and its secret, stored mixed through
     * ObscuredSharedPreferences.
     */
    private static final String TOKEN = "TW_ACCESS_TOKEN";
    private static final String SECRET = "TW_ACCESS_SECRET";

    private final SnAPI snapi;
    private final String message;
    private final SharedPreferences prefs;
    private final Twitter twitter;
    private Bitmap bitmap;
    private String bitmapUrl;
    /**
     * Set by authorize on its worker thread and needed by getAccessToken for the verifier
     * exchange.
     */
    private RequestToken requestToken;

    public TwitterApp(SnAPI snapi, String message, String url, Bitmap bitmap) {
        this(snapi, message, url);
        this.bitmap = bitmap;
    }

    public TwitterApp(SnAPI snapi, String message, String url, String bitmapUrl) {
        this(snapi, message, url);
        this.bitmapUrl = bitmapUrl;
    }

    private TwitterApp(SnAPI snapi, String message, String url) {
        this.snapi = snapi;
        // Example: message "Goal!" and url "x" give "Goal!\nx"; a null url leaves the message
        // alone.
        this.message = url == null ? message : message + "\n" + url;
        Context ctx = snapi.getContext();
        // Wraps the same default preferences with the same context, so GameActivity's wrapper
        // reads the same keys with the same key bytes.
        prefs = new ObscuredSharedPreferences(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
        twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(snapi.getTwAppConsumer(), snapi.getTwAppSecret());
        if (hasAccessToken())
            twitter.setOAuthAccessToken(new AccessToken(prefs.getString(TOKEN, ""), prefs.getString(SECRET, "")));
    }

    public boolean hasAccessToken() {
        // Both parts must be stored before the token counts as present.
        return prefs.contains(TOKEN) && prefs.contains(SECRET);
    }

    /** Signs in on Twitter's page, keeps the access token, then posts. */
    public void authorize() {
        // Hidden again on the UI thread when the login page opens, or by fail.
        snapi.showProgress();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // A network call, so it runs on the worker thread.
                    requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
                    onUi(new Runnable() {
                        public void run() {
                            snapi.hideProgress();
                            showLogin(requestToken.getAuthenticationURL());
                        }
                    });
                } catch (TwitterException e) {
                    fail();
                }
            }
        }).start();
    }

    private void showLogin(String url) {
        final Dialog dialog = new Dialog(snapi.getActivity());
        WebView page = new WebView(snapi.getActivity());
        page.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String address) {
                // Any other address loads normally inside the WebView.
                if (!address.startsWith(CALLBACK_URL)) return false;
                dialog.setOnCancelListener(null);
                dialog.dismiss();
                // A callback without oauth_verifier is treated as a failure.
                String verifier = Uri.parse(address).getQueryParameter("oauth_verifier");
                if (verifier == null) fail();
                else getAccessToken(verifier);
                // true keeps the WebView from trying to load the callback address.
                return true;
            }
        });
        // Backing out of the dialog reports an error through fail.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                fail();
            }
        });
        page.loadUrl(url);
        dialog.setContentView(page);
        dialog.show();
    }

    private void getAccessToken(final String verifier) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    AccessToken token = twitter.getOAuthAccessToken(requestToken, verifier);
                    // Token and secret are saved in one commit, so hasAccessToken sees both or
                    // neither.
                    prefs.edit().putString(TOKEN, token.getToken()).putString(SECRET, token.getTokenSecret()).commit();
                    onUi(new Runnable() {
                        public void run() {
                            // A picture URL means the URL constructor was used; otherwise the
                            // bitmap one was.
                            if (bitmapUrl != null) postToTwitter();
                            else postToTwitterBitmap();
                        }
                    });
                } catch (TwitterException e) {
                    fail();
                }
            }
        }).start();
    }

    /** Downloads the picture by its URL and posts it; without it when the download fails. */
    public void postToTwitter() {
        // DownloadImageTask delivers on the UI thread and gives null when the download fails, so
        // post then sends the text alone.
        new DownloadImageTask(new DownloadImageTask.DIT() {
            public void getBitmap(Bitmap result) {
                post(result);
            }
        }).execute(bitmapUrl);
    }

    public void postToTwitterBitmap() {
        // A null bitmap posts the text alone.
        post(bitmap);
    }

    private void post(final Bitmap image) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    StatusUpdate update = new StatusUpdate(message);
                    if (image != null) {
                        ByteArrayOutputStream png = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value 100 has no effect.
                        image.compress(Bitmap.CompressFormat.PNG, 100, png);
                        update.media("picture.png", new ByteArrayInputStream(png.toByteArray()));
                    }
                    final Status status = twitter.updateStatus(update);
                    onUi(new Runnable() {
                        public void run() {
                            // The new tweet's id is passed on as text.
                            snapi.getTwCallback().onSuccess(Long.toString(status.getId()));
                        }
                    });
                } catch (TwitterException e) {
                    fail();
                }
            }
        }).start();
    }

    private void fail() {
        onUi(new Runnable() {
            public void run() {
                snapi.hideProgress();
                snapi.getTwCallback().onError();
            }
        });
    }

    private void onUi(Runnable r) {
        // runOnUiThread runs the task at once when already on the UI thread, as when fail is
        // called from the WebView callback.
        snapi.getActivity().runOnUiThread(r);
    }
}
