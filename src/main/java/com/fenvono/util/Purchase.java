/*
 * Parses the store's purchase JSON into a product id and a purchase token; the token is what
 * IabHelper.consumeAsync sends back to consume the item.
 */
package com.fenvono.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it in INAPP_PURCHASE_DATA.
 */
public class Purchase {
    private String mSku;
    private String mToken;

    public Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // optString does not throw for a missing key; only text that is not a JSON object makes
        // the constructor throw.
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }
}
