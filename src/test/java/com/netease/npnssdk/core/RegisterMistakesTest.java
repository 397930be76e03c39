package com.netease.npnssdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.netease.npnssdk.interfaces.NpnsSdkInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Registration's checked mistakes: a ConnectionService not exported, and a wrong ticket. */
@RunWith(RobolectricTestRunner.class)
public class RegisterMistakesTest {

    @Test
    public void notExportedStartsNothing() throws Exception {
        PackageManager pm = Device.app().getPackageManager();
        ServiceInfo info = pm.getServiceInfo(new ComponentName(Device.app(),
                ConnectionService.class), PackageManager.GET_META_DATA);
        info.exported = false;
        shadowOf(pm).addOrUpdateService(info);

        NpnsSdkInterface.registerPush(Device.app(), Device.APP, Device.TICKET);

        assertNull(shadowOf(Device.app()).getNextStartedService());
        assertEquals(1, Device.logged("The `exported` attribute of ConnectionService has to be `true`!"));
    }

    @Test
    public void wrongTicketGetsNoToken() {
        Device.prepare("a3b4c5d6");
        Device.connectionService(ConnectionService.class, Device.app().getPackageName());

        NpnsSdkInterface.registerPush(Device.app(), Device.APP, "not-the-ticket");
        Device.until(() -> Device.logged("Register device failed! code:403") == 1);

        assertFalse(NpnsSdkInterface.isPushServiceRegistered());
        assertNull(NpnsSdkInterface.getDeviceToken());
    }
}
