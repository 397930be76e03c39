package com.netease.npnssdk.core;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.netease.npnssdk.interfaces.NpnsSdkInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After a restart, BOOT_COMPLETED restores the registration LocalStore kept. */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

    @Test
    public void bootRegistersAgain() {
        Device.keptRegistration("6f708192");

        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.until(NpnsSdkInterface::isPushServiceRegistered);

        assertTrue(Device.Recorder.got("REGISTRATION_STATUS_RECEIVED", "status_code", 0));
    }
}
