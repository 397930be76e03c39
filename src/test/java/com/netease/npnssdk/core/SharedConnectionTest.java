package com.netease.npnssdk.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.netease.npnssdk.interfaces.NpnsSdkInterface;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An app binds to another app's running ConnectionService of version 11. */
@RunWith(RobolectricTestRunner.class)
public class SharedConnectionTest {

    /** The same service as another app runs it. */
    public static class OtherAppService extends ConnectionService {
        @Override
        public String getPackageName() {
            return "com.other.app";
        }
    }

    @Test
    public void bindsToTheOtherAppsService() {
        Device.prepare("708192a3");
        ConnectionService own = Device.connectionService(ConnectionService.class, Device.app().getPackageName());
        ConnectionService other = Device.connectionService(OtherAppService.class, "com.other.app");
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName("com.other.app", ConnectionService.class.getName());
        shadowOf((ActivityManager) Device.app().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(List.of(running));

        NpnsSdkInterface.registerPush(Device.app(), Device.APP, Device.TICKET, Device.Recorder.class);
        Device.until(NpnsSdkInterface::isPushServiceRegistered);

        assertTrue(other.connected);
        assertFalse(own.connected);
    }
}
