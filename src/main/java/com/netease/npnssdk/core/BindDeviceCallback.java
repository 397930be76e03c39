/*
 * Receives the result of binding a device token to the push backend. On success it marks the
 * shared SdkClient registered and stores the token. In every case it then broadcasts a status
 * bundle to the app.
 */
package com.netease.npnssdk.core;

import android.os.Bundle;

import com.netease.npnssdk.client.Logger;
import com.netease.npnssdk.push.BindAppCallback;

class BindDeviceCallback implements BindAppCallback {
    final SdkClient sdkClient;

    BindDeviceCallback(final SdkClient sdk){
        this.sdkClient = sdk;
    }

    public void onResult(StatusResult result, String token) {
        if (result.code != 0) {
            Logger.logError(SdkClient.TAG, "Bind device failed! code:" +
                    result.code + "message:" + result.message, true);
        } else {
            Logger.logVerbose(SdkClient.TAG, "Bind device to NPNs succeed!", true);

            //register succeed!
            sdkClient.registered = true;
            sdkClient.token = token;
        }

        // On failure the bundle still carries any token kept from an earlier successful bind, next
        // to the non-zero code.
        Bundle bundle = new Bundle();
        bundle.putInt("status_code", result.code);
        if (sdkClient.token != null) {
            bundle.putString("token", sdkClient.token);
        }
        sdkClient.broadcastRegistrationStatus(bundle);
        Logger.logVerbose(SdkClient.TAG, "Broadcast registration status to APP");
    }
}
