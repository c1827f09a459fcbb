/*
 * Stand-in for Play Billing's Purchase, because the Play Billing library is not served by any
 * registry this build can use. A purchase as Google Play would sign it: its original JSON and its
 * signature; the purchase token is read from the JSON's "purchaseToken". The stand-in BillingClient
 * never makes one.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String originalJson;
    private final String signature;

    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * The JSON's "purchaseToken", or null when the JSON has none or cannot be read.
     */
    public String getPurchaseToken() {
        if (originalJson == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(originalJson);
            return jsonObject.has("purchaseToken") ? jsonObject.getString("purchaseToken") : null;
        } catch (JSONException ex) {
            return null;
        }
    }
}
