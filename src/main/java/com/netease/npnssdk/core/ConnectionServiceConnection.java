/*
 * Tracks the binding to the connection service for SdkClient. On connect it wraps the binder in a
 * Messenger and sends the registration; on disconnect it clears the messenger and both the bound
 * and registered flags.
 */
package com.netease.npnssdk.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import com.netease.npnssdk.client.Logger;

class ConnectionServiceConnection implements ServiceConnection {
    final SdkClient sdkClient;

    ConnectionServiceConnection(SdkClient sdk){
        this.sdkClient = sdk;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Logger.logVerbose(SdkClient.TAG, "Connect to the ConnectionService succeed.");
        sdkClient.bound = true;
        sdkClient.serviceMessenger = new Messenger(service);
        // Registration needs serviceMessenger, so it can only go out after the messenger is set
        // just above.
        sdkClient.sendRegistrationToService();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        Logger.logVerbose(SdkClient.TAG, "Disconnect from the ConnectionService");
        sdkClient.serviceMessenger = null;
        sdkClient.bound = false;
        sdkClient.registered = false;
    }
}
