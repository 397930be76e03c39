/*
 * Turns any broadcast it receives into a CHECK_SERVICE start of NpnsPushService, using the
 * application context.
 */
package com.netease.npnssdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.npnssdk.client.Logger;
import com.netease.npnssdk.core.NpnsPushService;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String logTag = Logger.tagFor(AlarmReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // The incoming intent's action and extras are ignored.
        Intent i = new Intent(context.getApplicationContext(), NpnsPushService.class);
        i.setAction("com.netease.npnssdk.intent.CHECK_SERVICE");
        context.getApplicationContext().startService(i);
    }
}
