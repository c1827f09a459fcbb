/*
 * Exercises the premium screen's billing flow: buying one month, resetting old purchases, and a
 * purchase the server refuses. openPremium opens a fresh user's main screen and waits for
 * PremiumFragment to resume, storing both in fields for the tests. Each test checks the progress
 * dialog with shows and then the snackbar or closed dialog that ends the flow. The refusal test
 * reads the billing client's purchases listener by reflection and calls it with a purchase.
 */
package com.quasazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.quasazo.app.MainActivity;
import com.quasazo.app.R;
import com.quasazo.fragment.PremiumFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;

public class PremiumTest extends AppTestCase {

    /**
     * Set by openPremium; premium is a field because it is assigned inside the waitFor lambda,
     * which cannot assign a local.
     */
    private MainActivity main;
    private Fragment premium;

    private void openPremium() throws Exception {
        main = openMain(newUser("Pia"));
        main.addPremiumFragment(new Bundle());
        waitFor("the premium screen", () -> {
            premium = main.getSupportFragmentManager().findFragmentById(R.id.fragmentSpace);
            return premium instanceof PremiumFragment && premium.isResumed();
        });
    }

    /**
     * True only for a non-null dialog that is showing and whose window contains the text of the
     * given string resource.
     */
    private static boolean shows(Dialog dialog, int message) {
        return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(dialog.getContext().getString(message));
    }

    /**
     * getDeclaredField looks only at the object's own runtime class, not its superclasses, and
     * throws NoSuchFieldException if the name is not there.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The init dialog shows, then closes with no dialog after it and no payment error snackbar,
     * even after 1500 ms more.
     */
    @Test
    public void buyingOneMonthEndsUnpaidWithoutValidation() throws Exception {
        openPremium();
        premium.getView().findViewById(R.id.buttonPremiumOneMonth).performClick();
        final Dialog init = ShadowDialog.getLatestDialog();
        assertTrue(shows(init, R.string.dialog_message_init_payment));
        waitFor("the init dialog closed", () -> !init.isShowing());
        idle(1500);
        assertSame(init, ShadowDialog.getLatestDialog());
        assertFalse(texts(main.coordinatorLayout).contains(main.getString(R.string.snackbar_message_payment_error)));
    }

    /**
     * The reset dialog shows until the end-message snackbar appears, and is closed by then.
     */
    @Test
    public void resetOldPurchasesShowsTheEndMessage() throws Exception {
        openPremium();
        premium.getView().findViewById(R.id.textViewPremiumResetOldPurchase).performClick();
        final Dialog reset = ShadowDialog.getLatestDialog();
        assertTrue(shows(reset, R.string.dialog_message_reset_old_purchases));
        waitFor("the end message", () -> texts(main.coordinatorLayout).contains(main.getString(R.string.snackbar_message_reset_old_purchases_end)));
        assertFalse(reset.isShowing());
    }

    @Test
    public void purchaseRefusedByServerShowsPaymentError() throws Exception {
        openPremium();
        premium.getView().findViewById(R.id.buttonPremiumOneMonth).performClick();
        final Dialog init = ShadowDialog.getLatestDialog();
        waitFor("the init dialog closed", () -> !init.isShowing());

        // Two reflective reads: mBillingClient on the fragment, then purchasesUpdatedListener on
        // the client; both names must match the declared fields.
        PurchasesUpdatedListener listener = (PurchasesUpdatedListener) field(field(premium, "mBillingClient"), "purchasesUpdatedListener");
        // An OK response with one purchase for premium_one_month starts validation; the server
        // refuses it, so the validate dialog closes and the payment error snackbar appears.
        listener.onPurchasesUpdated(BillingClient.BillingResponse.OK,
                Collections.singletonList(new Purchase("{\"purchaseToken\":\"t1\",\"productId\":\"premium_one_month\"}", "sig")));
        final Dialog validate = ShadowDialog.getLatestDialog();
        assertTrue(shows(validate, R.string.dialog_message_validate_payment));
        waitFor("the payment error", () -> texts(main.coordinatorLayout).contains(main.getString(R.string.snackbar_message_payment_error)));
        assertFalse(validate.isShowing());
    }
}
