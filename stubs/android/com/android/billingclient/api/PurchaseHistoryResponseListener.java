/*
 * Stand-in for Play Billing's PurchaseHistoryResponseListener, because the Play Billing library is
 * not served by any registry this build can use. Receives the purchase history (empty here).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {

    void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList);
}
