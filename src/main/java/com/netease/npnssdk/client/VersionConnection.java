/*
 * Links each service binding to the version query: on connect it stores the service's Messenger
 * and sends the version request, and on disconnect it drops that Messenger.
 */
package com.netease.npnssdk.client;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;

class VersionConnection implements ServiceConnection {

    final ServiceVersionQuery owner;

    VersionConnection(ServiceVersionQuery q) {
        owner = q;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        Messenger s_messenger = new Messenger(service);
        owner.connectedMessengers.put(name, s_messenger);

        try {
            owner.sendVersionRequest(s_messenger);
        } catch (RemoteException e) {
            // we won't get a reply for this service.
            owner.pendingServices.remove(name);
            Logger.logError(ServiceVersionQuery.tag, "RemoteException:" + e.getMessage());
            e.printStackTrace();
        }finally {
            // Runs even after a RemoteException, so a failure on the last pending service still
            // publishes the result.
            if(owner.pendingServices.size() == 0) {
                owner.publishResult();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // A service that has not replied stays in pendingServices, so the query then waits for
        // other replies or the timeout.
        owner.connectedMessengers.remove(name);
    }
}
