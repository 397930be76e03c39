/*
 * Handles replies from queried services on the query's reply Messenger, keeps the highest version
 * seen, and publishes the result once no service is still pending.
 */
package com.netease.npnssdk.client;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Message;

import com.netease.npnssdk.core.ConnectionService;

import java.lang.ref.WeakReference;

class ReplyHandler extends Handler {
    WeakReference<ServiceVersionQuery> ownerRef;

    public ReplyHandler(ServiceVersionQuery s) {
        ownerRef = new WeakReference<ServiceVersionQuery>(s);
    }

    @Override
    public void handleMessage(Message msg) {

        // The query is held weakly, so once it has been collected, replies are ignored.
        if (ownerRef.get() == null) {
            return;
        }

        switch (msg.what) {

            // 7: version reply
            case 7:
                if (msg.getData() == null) {
                    break;
                }

                int version = msg.getData().getInt("version", -1);
                String packageName = msg.getData().getString("package_name");

                if (version == -1 || packageName == null) {
                    break;
                }

                // The key is rebuilt from the replying package and ConnectionService's class name,
                // which matches the names findConnectionServices put into pendingServices.
                ComponentName componentName = new ComponentName(packageName,
                        ConnectionService.class.getName());

                // The comparison is strictly greater, so among equal versions the first reply
                // wins, and any reply of version 0 or more beats the initial -1.
                if (version > ownerRef.get().bestVersion) {
                    ownerRef.get().bestVersion = version;
                    ownerRef.get().foundService = componentName;
                }

                // we get reply? unbind it.
                ownerRef.get().unbindConnection(componentName);
                ownerRef.get().pendingServices.remove(componentName);

                if (ownerRef.get().pendingServices.size() == 0) {
                    ownerRef.get().publishResult();
                }

                break;

            default:
                super.handleMessage(msg);
        }
    }
}
