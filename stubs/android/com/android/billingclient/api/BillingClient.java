/*
 * Stand-in for Play Billing's BillingClient, because the Play Billing library is not served by any
 * registry this build can use. There is no Play Store here, so this client answers unpaid: it
 * connects (onBillingSetupFinished(OK) is posted on the main looper), the purchase history is
 * empty, nothing is owned to consume, and a billing flow ends with the user not paying
 * (USER_CANCELED, no purchases). This class never makes a Purchase. Every answer is posted on the
 * main looper, as the real callbacks arrive there.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

public class BillingClient {

    private static final String TAG = "BillingClient";

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class BillingResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponse() {
        }
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return connected;
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                Log.i(TAG, "startConnection, connected");
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        Log.i(TAG, "queryPurchaseHistoryAsync, skuType: " + skuType + ": no purchases");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    listener.onPurchaseHistoryResponse(BillingResponse.SERVICE_DISCONNECTED, null);
                    return;
                }
                listener.onPurchaseHistoryResponse(BillingResponse.OK, new ArrayList<Purchase>());
            }
        });
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        Log.i(TAG, "consumeAsync, purchaseToken: " + purchaseToken + ": not owned");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    listener.onConsumeResponse(BillingResponse.SERVICE_DISCONNECTED, purchaseToken);
                    return;
                }
                listener.onConsumeResponse(BillingResponse.ITEM_NOT_OWNED, purchaseToken);
            }
        });
    }

    /**
     * Nothing can be paid for here: the flow ends as if the user closed it without paying. The
     * purchases listener gets USER_CANCELED with no purchases, and so does the caller.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        Log.i(TAG, "launchBillingFlow, sku: " + params.getSku() + ", type: " + params.getSkuType() + ": not paid");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.USER_CANCELED;
    }
}
