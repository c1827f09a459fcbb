/*
 * Stand-in for Play Billing's PurchasesUpdatedListener, because the Play Billing library is not
 * served by any registry this build can use. Receives the end of a billing flow; the stand-in
 * BillingClient only ever sends it USER_CANCELED with no purchases.
 */
package com.android.billingclient.api;

import android.support.annotation.Nullable;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases);
}
