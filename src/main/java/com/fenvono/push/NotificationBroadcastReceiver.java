/*
 * Reports dismissed notifications: on the "notification_cancelled" broadcast it posts type=7 with
 * that notification's PID and SALT.
 */
package com.fenvono.push;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.fenvono.adsapi.InetConnection;

public class NotificationBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("notification_cancelled")) {
            // A missing PID becomes 0, and a missing SALT is null, which string concatenation
            // writes as "null".
            int PID = intent.getIntExtra("PID", 0);
            String SALT = intent.getStringExtra("SALT");
            
            InetConnection.postToServer(context, "https://api.push-service.example/server/android/push_handler.php", null, "type=7&pid="+PID+"&salt="+SALT, "Example PUSH API");
        }
    }
}
