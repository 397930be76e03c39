package com.netease.npnssdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.netease.npnssdk.client.DeviceInfo;
import com.netease.npnssdk.interfaces.NpnsSdkInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Registering for push, and the README's example: registers, prints the token, pushes a
 * notification through the stand-in and prints what the notification drawer shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterPushTest {

    @Test
    public void registersAndGetsTheToken() throws Exception {
        Device.register("a1b2c3d4", "alice");

        String token = NpnsSdkInterface.getDeviceToken();
        System.out.println("registered: " + NpnsSdkInterface.isPushServiceRegistered() + ", token: " + token);
        assertTrue(Device.Recorder.got("REGISTRATION_STATUS_RECEIVED", "status_code", 0));
        assertTrue(Device.Recorder.got("REGISTRATION_STATUS_RECEIVED", "token", token));
        assertEquals("alice", Device.state().getJSONObject("devices").getString(token));

        final int msgId = Device.push("notification", 7001,
                "{\"body\":{\"title\":\"Hello\",\"content\":\"From the stand-in\","
                        + "\"notifyType\":{\"sound\":\"true\",\"vibrate\":\"false\",\"LED\":\"false\"}}}");
        final NotificationManager manager = (NotificationManager)
                Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Device.until(() -> shadowOf(manager).getNotification(DeviceInfo.nextNotificationId(msgId)) != null);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("drawer: " + shadowOf(n).getContentTitle() + " | " + shadowOf(n).getContentText());
        }
        Notification shown = shadowOf(manager).getNotification(DeviceInfo.nextNotificationId(msgId));
        assertEquals("Hello", shadowOf(shown).getContentTitle());
        assertEquals("From the stand-in", shadowOf(shown).getContentText());

        // registering again with another account binds that one
        NpnsSdkInterface.registerPush(Device.app(), Device.APP, Device.TICKET, Device.Recorder.class, "爱丽丝");
        Device.until(() -> "爱丽丝".equals(Device.state().optJSONObject("devices").optString(token)));
    }
}
