/*
 * Connects to the Google Play in-app billing service (API version 3) and turns its replies into
 * IabResult values for listeners. startSetup binds the service; the connection callback fills
 * mService and reports whether in-app items are supported. launchPurchaseFlow needs that
 * connection: it asks the service for a buy intent, records the request code and listener, and
 * starts the store screen. handleActivityResult then matches the returning result against that
 * record and parses the purchase. consumeAsync sends the purchase token back to the service on a
 * new thread and posts the outcome to the thread that called it.
 */
package com.fenvono.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

/**
 * In-app billing (version 3) through Google Play's billing service. Where no store is
 * installed, setup fails and the game cannot sell.
 */
public class IabHelper {
    /** The products of the five buy buttons, buy600 to buy15000. */
    public static final String[] Purchases = {"coins_600", "coins_1500", "coins_3000", "coins_6000", "coins_15000"};

    /**
     * Codes 0 and 3 are the store's own; the negative codes below are the helper's, and
     * IabResult.isSuccess counts only 0 as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Passed as the API version in every service call here: isBillingSupported, getBuyIntent and
     * consumePurchase.
     */
    private static final int API_VERSION = 3;
    /**
     * The only item type this helper asks about, in setup, buying and consuming alike.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Application context, used to bind the service, query the package manager and supply the
     * package name in every service call.
     */
    private Context mContext;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect; launchPurchaseFlow
     * checks it, consumeAsync does not.
     */
    private IInAppBillingService mService;
    /**
     * Request code and listener of the purchase in progress, set only once a buy intent was
     * obtained and read by handleActivityResult.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx) {
        mContext = ctx.getApplicationContext();
    }

    /**
     * The listener hears of both outcomes: at once when no billing service exists, or later from
     * the connection callback.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // An empty query means no installed service answers the store's bind intent, so binding is
        // skipped entirely.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            // mService stays null on this path, so a later launchPurchaseFlow throws
            // IllegalStateException.
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }
        // BIND_AUTO_CREATE starts the service if it is not running; the connection callbacks
        // arrive on the main thread.
        mContext.bindService(serviceIntent, new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the reference makes the next launchPurchaseFlow fail fast instead of
                // calling a dead binder.
                mService = null;
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    // The service's answer is passed through unchanged; 0 means in-app billing is
                    // supported for this package.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response, "Setup finished."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /** The store's screen answers to act.onActivityResult, which hands it to handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // Precondition: startSetup must have connected first.
        if (mService == null) throw new IllegalStateException("Billing is not set up.");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // On a non-zero code nothing is recorded, so a later activity result for this request
            // code is ignored.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Recorded before the store screen starts, so handleActivityResult can match the
            // result it sends back.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The store's answer comes to act.onActivityResult with this request code; the fill-in
            // intent is empty and all flags are 0.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /** True when the result belonged to the purchase flow. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one arriving when no flow is pending, returns
        // false and leaves any pending listener in place.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so each flow reports once and a repeated result for
        // the same code returns false.
        mPurchaseListener = null;
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        // A missing RESPONSE_CODE counts as 0, so success then rests on resultCode and the
        // presence of purchase data.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // Success needs all three: RESULT_OK, response 0 and purchase data present.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
            try {
                listener.onIabPurchaseFinished(new IabResult(response, "Success"), new Purchase(purchaseData));
            } catch (JSONException e) {
                // Purchase data that is not valid JSON is reported as a bad response, with no
                // Purchase.
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            // Every other case lands here, including RESULT_OK without purchase data; a response
            // of 0 becomes a bad response, so resultCode 5 with an empty intent reports -1002,
            // while a non-zero store code is passed through.
            listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response, "Problem purchasing item."), null);
        }
        return true;
    }

    /** Consumes the purchase on a worker thread, so the product can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // The no-argument Handler binds to the calling thread's Looper, so consumeAsync must be
        // called from a thread that has one, such as the main thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // Runs on the worker thread, using the token parsed from the purchase data;
                    // mService is read here without a null check.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, "Consumed.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
                final IabResult consumeResult = result;
                // With a null listener the result is dropped; otherwise it is delivered on the
                // thread that called consumeAsync.
                if (listener != null) handler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, consumeResult);
                    }
                });
            }
        }).start();
    }
}
