/*
 * Listener that NetworkChangeReceiver tells whether a network is connected.
 */
package com.netease.npnssdk.receivers;

public interface ConnectivityListener {
    void onNetworkChanged(boolean isNetworkConnected);
}
