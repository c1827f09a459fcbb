package com.quasazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.quasazo.app.MainActivity;
import com.quasazo.app.R;
import com.quasazo.fragment.PlayerFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PlayerOwnerTest extends AppTestCase {

    @Test
    public void ownerCreatesASessionAndThePlayerReopensOnIt() throws Exception {
        JSONObject owner = newUser("Olga");
        final MainActivity main = openMain(owner);
        openPlayer(main, playerOf(owner));
        waitFor("the new session dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextPlaylistName)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(main.getString(R.string.player_dialog_create_new_session_playlist_name_required), ShadowToast.getTextOfLatestToast());

        org.robolectric.Shadows.shadowOf(main).clickMenuItem(MainActivity.MENU_PLAYER_CREATE_NEW_SESSION);
        final AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotEquals("", ((EditText) again.findViewById(R.id.editTextPlaylistName)).getText().toString());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the player on the new session", () -> {
            Object f = main.getSupportFragmentManager().findFragmentById(R.id.fragmentSpace);
            return f instanceof PlayerFragment && ((PlayerFragment) f).playerItem.session_id > 0 && ((PlayerFragment) f).isResumed();
        });
        idle(500);
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest == again || !latest.isShowing());
    }
}
