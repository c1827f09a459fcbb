/*
 * Stand-in for Play Billing's ConsumeResponseListener, because the Play Billing library is not
 * served by any registry this build can use. Receives the answer to a consume (ITEM_NOT_OWNED here).
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(int responseCode, String purchaseToken);
}
