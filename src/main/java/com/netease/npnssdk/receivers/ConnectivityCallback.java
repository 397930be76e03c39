package com.netease.npnssdk.receivers;

/**
 * Reports connectivity with a state string next to the connected flag.
 */
public interface ConnectivityCallback {
    void onConnectivityChanged2(boolean isNetworkConnected, String state);
}
