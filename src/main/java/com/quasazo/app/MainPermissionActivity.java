/*
 * Requests the permissions in DeviceInfo's main list with request code 2 and starts MainActivity
 * only once none is missing; a refusal shows a toast and finishes. With nothing missing at
 * creation it starts MainActivity at once. This activity does not finish itself after starting
 * MainActivity.
 */
package com.quasazo.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.quasazo.common.Debug;
import com.quasazo.common.DeviceInfo;

import java.util.Map;

public class MainPermissionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.LogMessage("MainPermissionActivity - onCreate");
        setContentView(R.layout.activity_main_permission);

        Map<String, Integer> permissionList = DeviceInfo.getMainPermissionList();
        if (DeviceInfo.needCheckPermission(this, permissionList)) {
            Debug.LogMessage("MainPermissionActivity - onCreate, needCheckPermission is true");
            // Request code 2 must match the case handled in onRequestPermissionsResult.
            DeviceInfo.showRequestPermissionDialog(this, 2, permissionList);
        } else {
            Debug.LogMessage("MainPermissionActivity - onCreate, needCheckPermission is false, start MainActivity");
            startMainActivity();
        }
    }

    private void startMainActivity() {
        Debug.LogMessage("MainPermissionActivity - startMainActivity");

        // No flags are set, and this activity stays in the back stack under MainActivity.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Debug.LogMessage("MainPermissionActivity - onRequestPermissionsResult, requestCode: " + requestCode);
        switch (requestCode) {
            case 2: {
                Debug.LogMessage("MainPermissionActivity - onRequestPermissionsResult, requestCode is REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS ");
                Map<String, Integer> permissionList = DeviceInfo.getMainPermissionList();

                // An interrupted request delivers empty arrays: nothing is granted then.
                boolean allPermissionGranted = grantResults.length > 0;
                // Worked: results [GRANTED, DENIED] clear the flag at index 1 and log that
                // permission; all GRANTED keeps it true.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allPermissionGranted = false;
                        Debug.LogMessage("MainPermissionActivity - onRequestPermissionsResult, permission not granted: " + permissions[i]);
                    }
                }

                if (allPermissionGranted) {
                    startMainActivity();
                } else {
                    Debug.LogMessage("MainPermissionActivity - onRequestPermissionsResult, allPermissionGranted is false");
                    Toast.makeText(this, getString(R.string.all_need_grant), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            break;
            default: {
                // Other request codes get the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
