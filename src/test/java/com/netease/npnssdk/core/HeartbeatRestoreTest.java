package com.netease.npnssdk.core;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.netease.npnssdk.interfaces.NpnsSdkInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The heartbeat alarm in a fresh process restores the registration before it beats. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatRestoreTest {

    @Test
    public void heartbeatAfterRestartRegistersFirst() {
        Device.keptRegistration("b4c5d6e7");

        // the alarm an earlier process scheduled goes off
        Device.app().startService(new Intent(Device.app(), NpnsPushService.class)
                .putExtra("com.netease.npnssdk.intent.SEND_HEART_BEAT", true));
        Device.until(NpnsSdkInterface::isPushServiceRegistered);

        assertEquals(1, Device.logged("Send heart beat to ConnectionService"));
    }
}
