/*
 * Sells a one-month in-app premium product through the Play Billing client, sends each purchase to
 * a server for validation, and lets the user consume past purchases. A buy click shows a progress
 * dialog. It reuses the client if it is connected, or builds and connects a new one, then launches
 * the billing flow. Purchase updates trigger a server request, and a "1" result consumes the
 * purchase so it can be bought again. The reset link queries purchase history and consumes each
 * entry. Both paths share mBillingClient and billingServiceConnected, and every async callback
 * rechecks getActivity() because the fragment may be detached by then.
 */
package com.quasazo.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quasazo.app.MainActivity;
import com.quasazo.app.PartyPlayerApplication;
import com.quasazo.app.R;
import com.quasazo.common.Debug;
import com.quasazo.common.RequestManager;
import com.quasazo.config.PaymentType;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiumFragment extends Fragment {

    /**
     * Inflated layout, kept so initLayout can look up the buttons inside it.
     */
    private View contentView;
    /**
     * Three dialogs, one per async operation; each is shown before its operation starts and
     * dismissed from that operation's callback, and every dismiss call swallows any exception it
     * throws.
     */
    private ProgressDialog progressDialogInitPayment;
    private ProgressDialog progressDialogValidatePurchase;
    private ProgressDialog progressDialogResetOldPurchases;
    /**
     * Shared by the payment and reset paths; whichever method builds it installs the
     * PurchasesUpdatedListener, so purchase updates go to the listener of the method that last
     * built the client.
     */
    private BillingClient mBillingClient;
    /**
     * Created in initLayout and used to post snackbars 600 ms after a validation response arrives.
     */
    private Handler showSnackBarHandler;
    /**
     * Set true only when setup finishes with OK, and cleared on disconnect or on a retry tap; a
     * client is reused only when this flag and isReady() are both true.
     */
    private boolean billingServiceConnected;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Debug.LogMessage("PremiumFragment - onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Debug.LogMessage("PremiumFragment - onCreateView");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        contentView = inflater.inflate(R.layout.fragment_premium, container, false);

        initLayout();

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Debug.LogMessage("PremiumFragment - onResume");

        // Runs on every resume, not just the first; as shown it only logs and reads the activity.
        initFragment();
    }

    private void initLayout() {

        Debug.LogMessage("PremiumFragment - initLayout");

        final MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity == null) {
            Debug.LogMessage("PremiumFragment - initLayout, mainActivity IS NULL, return!!!");
            return;
        }

        // A Handler built without a Looper binds to the calling thread's looper; onCreateView runs
        // on the main thread, so delayed snackbars are shown on the UI thread.
        showSnackBarHandler = new Handler();

        AppCompatButton buttonPremiumOneMonth = (AppCompatButton) contentView.findViewById(R.id.buttonPremiumOneMonth);
        buttonPremiumOneMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initPayment(PaymentType.ONE_MONTH);
            }
        });

        TextView textViewPremiumResetOldPurchase = (TextView) contentView.findViewById(R.id.textViewPremiumResetOldPurchase);
        textViewPremiumResetOldPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity mainActivity = (MainActivity) getActivity();

                if (mainActivity == null) {
                    Debug.LogMessage("PremiumFragment - initLayout, mainActivity IS NULL, return!!!");
                    return;
                }

                // Non-cancelable, so the user waits until the history callback or the
                // setup-failure branch in resetPurchases dismisses it.
                progressDialogResetOldPurchases = new ProgressDialog(mainActivity, R.style.Dialog);
                progressDialogResetOldPurchases.setCancelable(false);
                progressDialogResetOldPurchases.setMessage(mainActivity.getString(R.string.dialog_message_reset_old_purchases));
                progressDialogResetOldPurchases.show();

                resetPurchases();
            }
        });
    }

    private void resetPurchases() {

        final MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity == null) {
            return;
        }

        // With a connected client the history is queried directly. Otherwise a new client is built
        // and connected, and its setup callback calls resetPurchases again, which then takes this
        // branch.
        if (mBillingClient != null && mBillingClient.isReady() && billingServiceConnected) {
            mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {

                    MainActivity mainActivity = (MainActivity) getActivity();

                    if (mainActivity == null) {
                        return;
                    }

                    // Consume every past in-app purchase so it can be bought again
                    if (responseCode == BillingClient.BillingResponse.OK && purchasesList != null) {
                        // Each consume runs async with an ignored result, so the success snackbar
                        // below appears once the consumes are queued, not after they finish.
                        for (Purchase purchase : purchasesList) {
                            ConsumeResponseListener listener = new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(int responseCode, String outToken) {}
                            };
                            mBillingClient.consumeAsync(purchase.getPurchaseToken(), listener);
                        }
                    }

                    // The dialog is dismissed and the success snackbar shown whatever the history
                    // response code was, including when nothing was consumed.
                    try {
                        progressDialogResetOldPurchases.dismiss();
                    } catch (Exception e) {}

                    Snackbar snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_reset_old_purchases_end), Snackbar.LENGTH_INDEFINITE);
                    View snackBarView = snackbar.getView();
                    snackBarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_success));
                    snackbar.show();
                }
            });
        }
        else {
            // Purchase updates delivered to a client built here only pass the activity check and
            // are otherwise not acted on.
            mBillingClient = BillingClient.newBuilder(mainActivity).setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {

                    MainActivity mainActivity = (MainActivity) getActivity();

                    if (mainActivity == null) {
                        return;
                    }
                }
            }).build();

            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int billingResponseCode) {

                    MainActivity mainActivity = (MainActivity) getActivity();

                    if (mainActivity == null) {
                        return;
                    }

                    // Only OK marks the connection usable; the recursive call then finds isReady()
                    // and the flag both true and queries the history.
                    if (billingResponseCode == BillingClient.BillingResponse.OK) {
                        billingServiceConnected = true;
                        resetPurchases();
                    }
                    else {

                        try {
                            progressDialogResetOldPurchases.dismiss();
                        } catch (Exception e) {}

                        Snackbar snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_payment_service_connection_error), Snackbar.LENGTH_INDEFINITE);
                        // Retry clears the flag so the next resetPurchases builds and connects a
                        // fresh client instead of reusing this one.
                        snackbar.setAction(mainActivity.getString(R.string.snackbar_message_payment_service_connection_error_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                billingServiceConnected = false;
                                resetPurchases();
                            }
                        });
                        View snackBarView = snackbar.getView();
                        snackBarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
                        snackbar.show();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Clearing the flag makes the next call rebuild the client rather than use the
                    // disconnected one.
                    billingServiceConnected = false;
                }
            });
        }
    }

    private void initFragment() {

        Debug.LogMessage("PremiumFragment - initFragment");

        final MainActivity mainActivity = (MainActivity) getActivity();
    }

    private void initPayment(final PaymentType paymentType) {

        final MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity == null) {
            return;
        }

        // Shown before any billing work; createBillingFlow dismisses it just before launching, and
        // a failed setup dismisses it before showing the error snackbar.
        progressDialogInitPayment = new ProgressDialog(mainActivity, R.style.Dialog);
        progressDialogInitPayment.setCancelable(false);
        progressDialogInitPayment.setMessage(mainActivity.getString(R.string.dialog_message_init_payment));
        progressDialogInitPayment.show();

        if (mBillingClient != null && mBillingClient.isReady() && billingServiceConnected) {
            createBillingFlow(paymentType);
        }
        else {
            // Receives the result of launchBillingFlow. Only OK with a non-null list leads to
            // validation; cancellation or any other code is ignored, with no dialog or snackbar.
            mBillingClient = BillingClient.newBuilder(mainActivity).setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {

                    MainActivity mainActivity = (MainActivity) getActivity();

                    if (mainActivity == null) {
                        return;
                    }

                    if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {

                        // One dialog covers all purchases in the update, and the first server
                        // reply dismisses it; with two purchases, two requests are sent and
                        // whichever answers first closes the dialog.
                        progressDialogValidatePurchase = new ProgressDialog(mainActivity, R.style.Dialog);
                        progressDialogValidatePurchase.setCancelable(false);
                        progressDialogValidatePurchase.setMessage(mainActivity.getString(R.string.dialog_message_validate_payment));
                        progressDialogValidatePurchase.show();

                        for (Purchase purchase : purchases) {
                            validatePurchase(purchase);
                        }
                    }
                }
            }).build();

            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int billingResponseCode) {

                    MainActivity mainActivity = (MainActivity) getActivity();

                    if (mainActivity == null) {
                        return;
                    }

                    // On OK the flow launches from this callback, so the payment type captured by
                    // the enclosing call is the one bought.
                    if (billingResponseCode == BillingClient.BillingResponse.OK) {
                        billingServiceConnected = true;
                        createBillingFlow(paymentType);
                    }
                    else {

                        try {
                            progressDialogInitPayment.dismiss();
                        } catch (Exception e) {}

                        Snackbar snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_payment_service_connection_error), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(mainActivity.getString(R.string.snackbar_message_payment_service_connection_error_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The retry re-runs the whole initPayment path, including a new
                                // progress dialog and a new client.
                                billingServiceConnected = false;
                                initPayment(paymentType);
                            }
                        });
                        View snackBarView = snackbar.getView();
                        snackBarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
                        snackbar.show();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    billingServiceConnected = false;
                }
            });
        }

    }

    /**
     * Posts the purchase's original JSON and signature to the server through
     * RequestManager.savePurchase, then shows a success or error snackbar based on the "result"
     * field of the reply.
     */
    private void validatePurchase(final Purchase purchase) {

        final MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity == null) {
            return;
        }

        final PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) mainActivity.getApplication();

        final JSONObject data = new JSONObject();

        // A failing put is swallowed, so the request is still sent with whichever fields were
        // added before the failure.
        try {
            data.put("purchase", purchase.getOriginalJson());
            data.put("signature", purchase.getSignature());

            Debug.LogMessage("PremiumFragment - validatePurchase, purchase: " + purchase.getOriginalJson());
            Debug.LogMessage("PremiumFragment - validatePurchase, signature: " + purchase.getSignature());
        } catch (Exception e) {
        }

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                MainActivity mainActivity = (MainActivity) getActivity();

                if (mainActivity == null) {
                    return;
                }

                Debug.LogMessage("PremiumFragment - validatePurchase -> responseListener, response: " + response);

                Snackbar snackbar = null;

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String result = jsonObject.getString("result");

                    // Only the exact string "1" counts as success; any other value gives the error
                    // snackbar, and a missing key or non-JSON reply throws JSONException into the
                    // catch below.
                    if (result.equals("1")) {
                        snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_payment_success), Snackbar.LENGTH_LONG);
                        View snackBarView = snackbar.getView();
                        snackBarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_success));

                        ConsumeResponseListener listener = new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(int responseCode, String outToken) {}
                        };
                        // The purchase is consumed only after the server accepts it, so a rejected
                        // or failed validation leaves it owned and the retry action can resend the
                        // same purchase.
                        mBillingClient.consumeAsync(purchase.getPurchaseToken(), listener);
                    }
                    else {
                        snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_payment_error), Snackbar.LENGTH_INDEFINITE);
                        // Retry calls validatePurchase again with the same purchase, sending a new
                        // request without a new validation dialog.
                        snackbar.setAction(mainActivity.getString(R.string.snackbar_message_payment_error_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                validatePurchase(purchase);
                            }
                        });
                        View snackBarView = snackbar.getView();
                        snackBarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
                    }
                } catch (JSONException ex) {

                    Debug.LogMessage("PremiumFragment - validatePurchase -> responseListener, exception:");
                    Debug.LogError(ex);

                    snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_payment_error), Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(mainActivity.getString(R.string.snackbar_message_payment_error_retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            validatePurchase(purchase);
                        }
                    });
                    View snackBarView = snackbar.getView();
                    snackBarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
                } finally {

                    // Runs on both the success and error paths. snackbar is still null only if an
                    // unchecked exception was thrown before it was assigned, in which case nothing
                    // is shown.
                    try {
                        progressDialogValidatePurchase.dismiss();
                    } catch (Exception e) {
                    }

                    if (snackbar != null) {

                        final Snackbar finalSnackbar = snackbar;
                        // The snackbar is posted 600 ms later through the handler instead of being
                        // shown at once.
                        showSnackBarHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finalSnackbar.show();
                            }
                        }, 600);

                    }
                }
            }
        };

        // Network or HTTP errors from the request: the validation dialog is dismissed and an error
        // snackbar with a retry for the same purchase is posted with the same 600 ms delay as the
        // response path.
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                MainActivity mainActivity = (MainActivity) getActivity();

                if (mainActivity == null) {
                    return;
                }

                try {
                    progressDialogValidatePurchase.dismiss();
                } catch (Exception e) {}

                Debug.LogMessage("PlayerController - saveVote -> responseErrorListener:");
                Debug.LogMessage(error.toString());

                Snackbar snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_payment_error), Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(mainActivity.getString(R.string.snackbar_message_payment_error_retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        validatePurchase(purchase);
                    }
                });
                View snackBarView = snackbar.getView();
                snackBarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));

                final Snackbar finalSnackbar = snackbar;
                showSnackBarHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finalSnackbar.show();
                    }
                }, 600);
            }
        };

        // The activity is passed both as itself and as the source of the application context; the
        // reply arrives in one of the two listeners above.
        RequestManager.savePurchase(mainActivity, mainActivity.getApplicationContext(), partyPlayerApplication, data, responseListener, responseErrorListener);
    }

    /**
     * Builds the purchase request with the SKU string from paymentType.getValue() as an in-app
     * (not subscription) product, then starts the Play purchase screen.
     */
    private void createBillingFlow(PaymentType paymentType) {

        MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity == null) {
            return;
        }

        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSku(paymentType.getValue()).setType(BillingClient.SkuType.INAPP).build();

        try {
            // The init-payment dialog is dismissed before the launch, so it is not left open while
            // the purchase screen runs.
            progressDialogInitPayment.dismiss();
        } catch (Exception e) {
        }

        // The launch's return code is not read; the purchase outcome arrives only through the
        // PurchasesUpdatedListener of the current client.
        mBillingClient.launchBillingFlow(mainActivity, flowParams);
    }
}
