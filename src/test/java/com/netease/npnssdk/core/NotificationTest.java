package com.netease.npnssdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.netease.npnssdk.client.DeviceInfo;
import com.netease.npnssdk.interfaces.NpnsSdkInterface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pushed notifications are acked, dummies and repeats dropped, the latest N shown. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private static String note(String title) {
        return "{\"body\":{\"title\":\"" + title + "\",\"content\":\"text of " + title + "\","
                + "\"notifyType\":{\"sound\":\"false\",\"vibrate\":\"true\",\"LED\":\"false\"}}}";
    }

    private static void deliver(final int msgId, String payload) {
        Device.push("notification", msgId, payload);
        Device.until(() -> Device.acked(msgId));
    }

    private static Notification shown(int msgId) {
        return shadowOf(Device.notifications()).getNotification(DeviceInfo.nextNotificationId(msgId));
    }

    @Test
    public void showsEachNewNotificationAndKeepsTheLatest() {
        Device.register("0f1e2d3c", null);
        NpnsSdkInterface.setLastestNotificationNumber(2);
        Device.app().getApplicationInfo().labelRes = android.R.string.ok;

        deliver(8001, "{\"dummy\":true}");
        deliver(8002, "not the expected JSON");
        deliver(8003, note("First"));
        deliver(8003, note("First"));
        deliver(8004, note(""));
        deliver(8005, note("Third"));

        List<Integer> broadcast = new ArrayList<Integer>();
        for (Intent intent : Device.Recorder.intents) {
            if (intent.getAction().endsWith("PUSH_NOTIFICATION_RECEIVED")) {
                broadcast.add(intent.getIntExtra("msg_id", -1));
            }
        }
        assertEquals(List.of(8002, 8003, 8004, 8005), broadcast);

        assertEquals(2, shadowOf(Device.notifications()).getAllNotifications().size());
        assertNull(shown(8003));
        assertEquals(Device.app().getString(android.R.string.ok), shadowOf(shown(8004)).getContentTitle());
        assertEquals("Third", shadowOf(shown(8005)).getContentTitle());
        assertEquals("text of Third", shadowOf(shown(8005)).getContentText());
        assertTrue(Device.acked(8001));
    }
}
