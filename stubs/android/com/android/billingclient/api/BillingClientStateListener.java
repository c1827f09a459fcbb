/*
 * Stand-in for Play Billing's BillingClientStateListener, because the Play Billing library is not
 * served by any registry this build can use. The connection callbacks of the stand-in BillingClient.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
