/*
 * Checks the storage permission gate: MainActivity hands off to MainPermissionActivity when read
 * or write access is missing. That screen asks for both permissions and opens MainActivity when
 * both are granted. It finishes without opening anything when one is denied or the request was
 * interrupted.
 */
package com.quasazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.quasazo.app.MainActivity;
import com.quasazo.app.MainPermissionActivity;
import com.quasazo.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

public class PermissionTest extends AppTestCase {

    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;

    /**
     * Drains the started activities and returns the first one with an explicit component, or null
     * when there is none; intents without a component are skipped.
     */
    private static String startedClass(android.app.Activity activity) {
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) {
                return next.getComponent().getClassName();
            }
        }
        return null;
    }

    @Test
    public void mainActivityWithoutPermissionsAsksAndOpensWhenGranted() throws Exception {
        // Denied permissions stay denied for every activity built later in the same test.
        shadowOf(app).denyPermissions(READ, WRITE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(MainPermissionActivity.class.getName(), startedClass(main));
        // MainActivity finishes itself after the hand-off.
        assertTrue(main.isFinishing());

        MainPermissionActivity permission = Robolectric.buildActivity(MainPermissionActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permission).getLastRequestedPermission();
        // 2 is the request code the gate uses, and the result calls below must send the same code.
        assertEquals(2, request.requestCode);
        assertEquals(new HashSet<>(Arrays.asList(READ, WRITE)), new HashSet<>(Arrays.asList(request.requestedPermissions)));
        assertNull(startedClass(permission));

        permission.onRequestPermissionsResult(2, new String[] {READ, WRITE}, new int[] {GRANTED, GRANTED});
        // Both permissions granted under code 2 is what opens MainActivity.
        assertEquals(MainActivity.class.getName(), startedClass(permission));
    }

    @Test
    public void gateOpensMainWhenGrantedAndClosesWithToastWhenDenied() throws Exception {
        MainPermissionActivity granted = Robolectric.buildActivity(MainPermissionActivity.class).setup().get();
        // With the permissions not denied, no request is made and MainActivity opens at once.
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertEquals(MainActivity.class.getName(), startedClass(granted));

        shadowOf(app).denyPermissions(READ, WRITE);
        MainPermissionActivity denied = Robolectric.buildActivity(MainPermissionActivity.class).setup().get();
        // One denial is enough to refuse, even with the other permission granted.
        denied.onRequestPermissionsResult(2, new String[] {READ, WRITE}, new int[] {GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.all_need_grant), ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());
        assertNull(startedClass(denied));

        // an interrupted request delivers empty arrays: nothing was granted
        MainPermissionActivity interrupted = Robolectric.buildActivity(MainPermissionActivity.class).setup().get();
        interrupted.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertTrue(interrupted.isFinishing());
        assertNull(startedClass(interrupted));
    }
}
