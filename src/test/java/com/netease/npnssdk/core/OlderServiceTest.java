package com.netease.npnssdk.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Messenger;

import com.netease.npnssdk.interfaces.NpnsSdkInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A client told of an older ConnectionService stops it, and binds again. */
@RunWith(RobolectricTestRunner.class)
public class OlderServiceTest {

    /** A service that says it is version 10 until it is stopped (then Android would start a new one). */
    public static class OlderService extends ConnectionService {
        @Override
        void sendVersionCode(Messenger to, int version) {
            super.sendVersionCode(to, shadowOf(this).isStoppedBySelf() ? version : 10);
        }
    }

    @Test
    public void olderServiceIsStoppedAndClientsRebind() {
        Device.prepare("8192a3b4");
        final OlderService older = Device.connectionService(OlderService.class, Device.app().getPackageName());

        NpnsSdkInterface.registerPush(Device.app(), Device.APP, Device.TICKET, Device.Recorder.class);
        Device.until(() -> shadowOf(older).isStoppedBySelf());
        Device.until(NpnsSdkInterface::isPushServiceRegistered);

        assertEquals(2, Device.logged("Bind to ConnectionService"));
    }
}
