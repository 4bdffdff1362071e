/*
 * Stand-in for the Google Play store's billing service. It answers unpaid: the store's screen
 * comes back cancelled, and nothing is bought, unless a test calls pay(). A bought product is
 * owned until it is consumed.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubBillingStore extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, String> owned = new ConcurrentHashMap<String, String>();
    private boolean paid;
    private String sku;
    private String payload;
    private int orders;

    public StubBillingStore(Context context) {
        this.context = context;
    }

    /** Only a test calls this: from now on the player pays in the store's screen. */
    public void pay() {
        paid = true;
    }

    public boolean owns(String sku) {
        return owned.containsValue(sku);
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (owned.containsValue(sku)) {
            answer.putInt("RESPONSE_CODE", 7);
            return answer;
        }
        this.sku = sku;
        payload = developerPayload;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, 0));
        return answer;
    }

    /** How the store's screen ends for the product last asked for: RESULT_OK only when paid. */
    public int resultCode() {
        return paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    /** The data the store's screen returns for the product last asked for. */
    public Intent resultData() {
        Intent data = new Intent();
        if (!paid) {
            data.putExtra("RESPONSE_CODE", 1);
            return data;
        }
        String token = "token-" + (++orders);
        owned.put(token, sku);
        try {
            JSONObject purchase = new JSONObject().put("packageName", context.getPackageName()).put("productId", sku)
                    .put("purchaseToken", token).put("developerPayload", payload).put("purchaseState", 0);
            data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return data;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
