/*
 * Turns incoming GCM data messages into notifications for this app. onHandleIntent keeps only
 * non-empty regular messages and passes their extras to sendNotification. sendNotification checks
 * the target package, posts a type=5 report, picks a target intent from the ads/url or action
 * fields and decides whether anything is shown. showPush builds the notification if the PUSH
 * preference allows, after an optional image download. The ID, PID and SALT fields carry the
 * current message's values into showPush and getDeleteIntent, so those run only after
 * sendNotification sets them; dismissing the notification broadcasts to
 * NotificationBroadcastReceiver.
 */
package com.fenvono.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.fenvono.ads.R;
import com.fenvono.adsapi.DownloadImageTask;
import com.fenvono.adsapi.InetConnection;
import com.fenvono.adsapi.ObscuredSharedPreferences;
import com.fenvono.emojifootball.LoadActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
	
	private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    private SharedPreferences SharedPrefs;
    private int ID, PID;
    private String SALT;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Preferences are reopened on each message through ObscuredSharedPreferences, and every
        // key below (PUSH, LEVEL, CoinsBonus, LetterBonus) goes through that wrapper.
        SharedPrefs = new ObscuredSharedPreferences(this, PreferenceManager.getDefaultSharedPreferences(this));
        String messageType = gcm.getMessageType(intent);
        
        // Only the regular message type passes the last test, so send-error and deleted messages
        // are already excluded by it.
        if (!extras.isEmpty() &&
        	!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) &&
        	!GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType) &&
            GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
        {
        	sendNotification(extras);
        }
        
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(Bundle extras)
    {
    	// A missing "package" extra gives an empty string, which never equals a real package name,
    	// so the message is ignored.
    	String pack = extras.getString("package", "");
    	if (pack.equals(getPackageName()))
    	{
    		boolean showPush = false;
    		// Missing ID or PID default to 1; a non-numeric value makes parseInt throw a
    		// NumberFormatException, which nothing here catches.
    		ID = Integer.parseInt(extras.getString("ID", "1"));
    		PID = Integer.parseInt(extras.getString("PID", "1"));
    		SALT = extras.getString("SALT", "");
    		
	        // Runs for every message addressed to this package, before it is known whether a
	        // notification will be shown.
	        InetConnection.postToServer(this, "https://api.push-service.example/server/android/push_handler.php", null, "type=5&pid="+PID+"&salt="+SALT, "Example PUSH API");
    		
    		String ads = extras.getString("ads", "");
    		String title = extras.getString("title", "");
    		String message = extras.getString("message", "");
    		String image = extras.getString("image", "");
    		int icon = R.drawable.ic_launcher;

	        // Opens LoadActivity by default; the action branches only add extras to this intent,
	        // while the ad branch replaces it.
	        Intent notificationIntent = new Intent(this, LoadActivity.class);
	        if (title.isEmpty()) title = getResources().getString(R.string.app_name);
	        
	        // A non-empty "ads" value takes precedence over "action", and an ad is shown only if
	        // "url" is also non-empty.
	        if (!ads.isEmpty())
	        {
	        	String url = extras.getString("url", "");
	        	if (!url.isEmpty())
	        	{
	    	        String gp_link = extras.getString("gp_link", "true");
	    	        if (gp_link.equals("true"))
	    	        {
	    	        	icon = R.drawable.gamelike;
	    	        	try
	    	        	{
	    	        		notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + url));
	    	        		// A null result means no installed app handles market: links; throwing
	    	        		// moves control to the catch, which switches to the web page.
	    	        		if (notificationIntent.resolveActivity(getPackageManager()) == null) throw new ActivityNotFoundException();
	    	        	} catch (ActivityNotFoundException anfe)
	    	        	{
	    	        		notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + url));
	    	        	}
	    	        }
	    	        else
	    	        	notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    	        
	    	        showPush = true;
	        	}
	        }
	        else
	        {
		        // A missing action parses to 0, which matches no branch, so nothing is shown.
		        int action = Integer.parseInt(extras.getString("action", "0"));
		        if (action == 1)
		        {
		        	int coins = Integer.parseInt(extras.getString("coins", "0"));
		        	
		        	if (coins > 0)
		        	{
		        		// commit writes the bonus synchronously, so it is stored before the
		        		// notification can open LoadActivity.
		        		SharedPrefs.edit().putInt("CoinsBonus", coins).commit();
			        	notificationIntent.putExtra("CoinsBonus", true);
		        		showPush = true;
		        	}
		        }
		        else if (action == 2)
		        {
		        	// A missing level parses to 0, which does not match the default LEVEL of 1.
		        	if (SharedPrefs.getInt("LEVEL", 1) == Integer.parseInt(extras.getString("level", "0")))
		        	{
			        	SharedPrefs.edit().putBoolean("LetterBonus", true).commit();
			        	notificationIntent.putExtra("LetterBonus", true);
		        		showPush = true;
		        	}
		        }
		        else if (action == 3)
		        {
		        	notificationIntent.putExtra("ShowDailyBonus", true);
		        	showPush = true;
		        }
	        }
	        
	        if (showPush)
	        {
        		if (image.isEmpty())
        		{
        			showPush(ID, notificationIntent, title, message, null, icon);
        		}
        		else
        		{
        			// title, icon and notificationIntent are reassigned above, so they are copied
        			// into finals for the anonymous callback; message is never reassigned and is
        			// used directly.
        			final Intent pushIntent = notificationIntent;
        			final int pushIcon = icon;
        			final String pushTitle = title;
        			DownloadImageTask dit = new DownloadImageTask(new DownloadImageTask.DIT() {
						
						@Override
						public void getBitmap(Bitmap result)
						{
		        			// A failed download gives null, and showPush then shows the push without a picture.
		        			showPush(ID, pushIntent, pushTitle, message, result, pushIcon);
						}
					});
        			// The download runs asynchronously, so showPush reads the ID, PID and SALT
        			// fields when the callback fires, not when the download started.
        			dit.execute(image);
        		}
	        }
    	}
    }
    
    private void showPush(int ID, Intent notificationIntent, String title, String message, Bitmap image, int Icon)
    {
		// PUSH defaults to true; when false no notification appears, though the type=5 report has
		// already been sent.
		if (SharedPrefs.getBoolean("PUSH", true))
		{
	        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	        
	        notificationIntent.putExtra("PID", PID);
	        notificationIntent.putExtra("SALT", SALT);
	        // ID as request code keeps PendingIntents for different IDs apart, and
	        // FLAG_CANCEL_CURRENT replaces an older one with the same ID.
	        PendingIntent contentIntent = PendingIntent.getActivity(this, ID, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
	        .setSmallIcon(Icon)
	        .setAutoCancel(true)
	        .setContentTitle(title)
	        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
	        .setContentText(message);
	        
	        // Waits 0 ms, vibrates 150 ms, pauses 100 ms, vibrates 150 ms.
	        mBuilder.setVibrate(new long[] { 0,150,100,150 });
		        
	        if (image != null)
	        	mBuilder.setLargeIcon(image);
	        
	        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	        mBuilder.setSound(alarmSound);
	        
	        mBuilder.setDeleteIntent(getDeleteIntent());
	        mBuilder.setContentIntent(contentIntent);
	        // Posting with an ID already on screen replaces that notification.
	        mNotificationManager.notify(ID, mBuilder.build());
		}
    }
    
    protected PendingIntent getDeleteIntent() {
        Intent intent = new Intent(this,
                NotificationBroadcastReceiver.class);
        // NotificationBroadcastReceiver acts only on this exact action string.
        intent.setAction("notification_cancelled");
        intent.putExtra("PID", PID);
        intent.putExtra("SALT", SALT);
        return PendingIntent.getBroadcast(this, ID,
                intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
