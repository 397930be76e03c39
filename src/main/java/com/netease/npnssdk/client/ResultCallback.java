/*
 * Receives the best service found and its version, or null and -1.
 */
package com.netease.npnssdk.client;

import android.content.ComponentName;

public interface ResultCallback {

    void onServiceResult(ComponentName foundService, int bestVersion);

}
