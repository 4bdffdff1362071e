/*
 * Stand-in for the VK SDK entry point: only what SnAPI calls. Sign-in succeeds at once, as if
 * the player accepted: authorize gives a new token to the listener's onReceiveNewToken on the
 * main thread. Requests need the token that authorize gave.
 */
package com.vk.sdk;

import android.os.Handler;
import android.os.Looper;

public class VKSdk {
    /** The id of the player signed in through the stand-in. */
    public static final String USER_ID = "1000001";
    private static VKSdkListener listener;
    private static VKAccessToken token;
    private static int tokens;

    public static void initialize(VKSdkListener sdkListener, String appId, VKAccessToken savedToken) {
        listener = sdkListener;
        token = savedToken;
    }

    public static void authorize(String... scope) {
        final VKAccessToken newToken = new VKAccessToken("vk-token-" + (++tokens), USER_ID);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                token = newToken;
                listener.onReceiveNewToken(newToken);
            }
        });
    }

    public static VKAccessToken getAccessToken() {
        return token;
    }
}
