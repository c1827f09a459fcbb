package com.quasazo.backgroundworker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quasazo.common.Debug;
import com.quasazo.common.NetworkUtil;

/**
 * Receives the system's connectivity change and passes it on as NETWORK_CHANGE, with the status
 * of NetworkUtil (0 when offline) as text in NETWORK_STATUS, for MainActivity.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String status = String.valueOf(NetworkUtil.getConnectivityStatusString(context));
        Debug.LogMessage("NetworkChangeReceiver - onReceive, status: " + status);

        Intent networkChange = new Intent("NETWORK_CHANGE");
        networkChange.putExtra("NETWORK_CHANGE", true);
        networkChange.putExtra("NETWORK_STATUS", status);
        context.sendBroadcast(networkChange);
    }
}
