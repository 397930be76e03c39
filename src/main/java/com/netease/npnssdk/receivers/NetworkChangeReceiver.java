/*
 * Broadcast receiver that checks the active network on each broadcast and reports connectivity to
 * the ConnectivityListener given to its constructor.
 */
package com.netease.npnssdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.npnssdk.client.Logger;

/**
 * Network change broadcast receiver
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String logTag = Logger.tagFor(NetworkChangeReceiver.class);

    private ConnectivityListener listener;

    public NetworkChangeReceiver(ConnectivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The action is only logged, and every broadcast triggers the same check.
        String action = intent.getAction();
        Logger.logVerbose(logTag, "action:" + action);

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // get active network
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // An active, connected network reports true, and no active network reports false. An
        // active network that is not yet connected reports nothing.
        if (null != networkInfo) {
            // have network
            if (networkInfo.isConnected()) {
                listener.onNetworkChanged(true);
            }

        } else { // no network
            listener.onNetworkChanged(false);
        }
    }
}
