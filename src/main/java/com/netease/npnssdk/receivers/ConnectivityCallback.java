/*
 * Callback reporting whether the network is connected, along with a state string.
 */
package com.netease.npnssdk.receivers;

public interface ConnectivityCallback {
    void onConnectivityChanged(boolean isNetworkConnected, String state);
}
