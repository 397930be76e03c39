package com.netease.npnssdk.core;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.netease.npnssdk.interfaces.NpnsSdkInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: after a restart, BOOT_COMPLETED restores the registration LocalStore kept. */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

    @Test
    public void bootRegistersAgain() {
        // what an earlier process's registerPush left behind
        LocalStore.init(Device.app());
        LocalStore.setAppId(Device.APP);
        LocalStore.setTicket(Device.TICKET);
        LocalStore.setReceiverClass(Device.Recorder.class.getName());
        Device.prepare("6f708192");
        Device.connectionService(ConnectionService.class, Device.app().getPackageName());

        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.until(NpnsSdkInterface::isPushServiceRegistered);

        assertTrue(Device.Recorder.got("REGISTRATION_STATUS_RECEIVED", "status_code", 0));
    }
}
