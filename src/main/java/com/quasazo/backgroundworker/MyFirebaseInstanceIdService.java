/*
 * Keeps the server's copy of this device's Firebase messaging token current. When Firebase reports
 * a new token, onTokenRefresh sends it through sendFCMID, but only if a signed-in user name is
 * stored. sendFCMID posts the token, and when the server answers with result "1" it stores the
 * token locally and sets the need-send flag to "0"; any other answer or an error is only logged,
 * leaving both values unchanged.
 */
package com.quasazo.backgroundworker;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.quasazo.app.PartyPlayerApplication;
import com.quasazo.common.Debug;
import com.quasazo.common.RequestManager;

import org.json.JSONObject;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

        @Override
        public void onTokenRefresh() {
            super.onTokenRefresh();
            // Get updated InstanceID token.
            String FCMID = FirebaseInstanceId.getInstance().getToken();
            PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) getApplication();

            JSONObject userData = partyPlayerApplication.localVariable.getUserData();
            if (partyPlayerApplication.localVariable.getUserDataName(userData) != null) {
                sendFCMID(this, FCMID, partyPlayerApplication);
            }
        }

    public static void sendDataToService(Context _context, Intent _intent) {
        _context.startService(_intent);
    }

    /**
     * Static so that other code can send the token with any context; the token and application are
     * final because the response listener reads them after this method returns.
     */
    public static void sendFCMID(Context _context, final String FCMID, final PartyPlayerApplication partyPlayerApplication) {

        JSONObject myParams = new JSONObject();
        try {
            myParams.put("fcm_id", FCMID);
        }
        catch (Exception e) {}

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String _response) {
                Debug.LogMessage("MyFirebaseInstanceIdService - onTokenRefresh -> responseListener, response: " + _response);
                try {
                    JSONObject jsonObject = new JSONObject(_response);
                    // getString also turns a numeric 1 into "1"; a response without a result field
                    // throws and is only logged.
                    if (jsonObject.getString("result").equals("1")) {
                        partyPlayerApplication.localVariable.setFCMID(FCMID);
                        partyPlayerApplication.localVariable.setFCMIDNeedSend("0");
                    }
                } catch (Exception e) {
                    Debug.LogMessage("MyFirebaseInstanceIdService - onTokenRefresh -> responseListener, exception:");
                    Debug.LogError(e);
                }
            }
        };


        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError _error) {
                Debug.LogMessage("MyFirebaseInstanceIdService - onTokenRefresh -> responseErrorListener:");
                Debug.LogMessage(_error.toString());
            }
        };

        // Sent asynchronously, so sendFCMID returns before either listener runs.
        RequestManager.sendFCMID(null, _context, partyPlayerApplication, myParams, responseListener, responseErrorListener);

    }
}
