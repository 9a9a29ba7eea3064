// Stand-in for Google Play Billing (not served here): the called members only; the store answers unpaid.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

// A product as the store describes it in JSON: productId, price, price_currency_code.
public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String originalJson) throws JSONException {
        // An empty productId is accepted; Play Billing's constructor rejects it.
        json = new JSONObject(originalJson);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + json;
    }
}
