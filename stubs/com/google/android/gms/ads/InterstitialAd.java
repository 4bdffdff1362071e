/*
 * Stand-in for Google Mobile Ads' full-screen ad: it counts as loaded after loadAd, and show()
 * uses the loaded ad and records the showing in shown. No ad network is asked.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    /** How many interstitials have been shown in this process. */
    public static int shown;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        shown++;
    }
}
