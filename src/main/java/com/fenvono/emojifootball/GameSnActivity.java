/*
 * Adds to GameActivity a social-network API object, made on first use with the app ids and used
 * for the progress indicator, and in-app billing set up once by initialiseBilling. Billing results
 * that come back to the activity are handed to the helper first.
 */
package com.fenvono.emojifootball;

import android.content.Intent;

import com.fenvono.snapinew.SnAPI;
import com.fenvono.util.IabHelper;
import com.fenvono.util.IabResult;

/**
 * A game screen that shares to the social networks and sells coins.
 */
public class GameSnActivity extends GameActivity {
    private static final String VK_APP_ID = "0000000";
    private static final String FB_APP_ID = "000000000000000";
    private static final String TW_CONSUMER = "twitter-consumer-key";
    private static final String TW_SECRET = "twitter-consumer-secret";

    public IabHelper mHelper;
    private boolean BillingReady;
    private SnAPI snAPI;

    public SnAPI getSnAPI() {
        if (snAPI == null) snAPI = new SnAPI(this, VK_APP_ID, FB_APP_ID, TW_CONSUMER, TW_SECRET);
        return snAPI;
    }

    public void showProgress() {
        getSnAPI().showProgress();
    }

    public void hideProgress() {
        getSnAPI().hideProgress();
    }

    public void initialiseBilling() {
        // A second call returns at once, so setup runs only once per activity.
        if (mHelper != null) return;
        mHelper = new IabHelper(this);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // Set later by the setup listener; isBillingReady stays false until setup reports
                // success, and stays false if it fails.
                BillingReady = result.isSuccess();
            }
        });
    }

    public boolean isBillingReady() {
        return BillingReady;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper takes the results of its own purchase flow; anything else goes to the default
        // handling.
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }
}
