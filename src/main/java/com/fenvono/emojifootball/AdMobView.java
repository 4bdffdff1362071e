/*
 * Reads the ADS flag, true when nothing is stored, each time loadAndShow runs; when on it shows
 * the banner and requests an ad, otherwise it hides the banner without loading one.
 */
package com.fenvono.emojifootball;

import android.content.SharedPreferences;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The AdMob banner, shown only while ads are on (ADS).
 */
public class AdMobView {
    private SharedPreferences Prefs;
    private AdView Banner;

    public AdMobView(SharedPreferences prefs, AdView banner) {
        Prefs = prefs;
        Banner = banner;
    }

    public void loadAndShow() {
        if (Prefs.getBoolean("ADS", true)) {
            Banner.setVisibility(View.VISIBLE);
            Banner.loadAd(new AdRequest.Builder().build());
        } else Banner.setVisibility(View.GONE);
    }
}
