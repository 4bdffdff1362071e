/*
 * Stand-in for the VK SDK access token: only what SnAPI calls. The token is kept in the default
 * shared preferences under the key the caller names, as access_token and user_id.
 */
package com.vk.sdk;

import android.content.Context;
import android.preference.PreferenceManager;

public class VKAccessToken {
    public final String accessToken;
    public final String userId;

    public VKAccessToken(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }

    public static VKAccessToken tokenFromSharedPreferences(Context context, String key) {
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        if (saved == null) return null;
        String[] parts = saved.split("&");
        return new VKAccessToken(parts[0].substring("access_token=".length()), parts[1].substring("user_id=".length()));
    }

    public void saveTokenToSharedPreferences(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(key, "access_token=" + accessToken + "&user_id=" + userId).commit();
    }
}
