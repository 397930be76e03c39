/*
 * Checks the device fingerprint, string masking, the wrapping of notification ids and the parsing
 * of result JSON into a Bundle.
 */
package com.netease.npnssdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.netease.npnssdk.interfaces.NpnsSdkInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device fingerprint, and DeviceInfo's rules. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void fingerPrint() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        // The ANDROID_ID is left-padded with zeros to 16 characters, and fields without a value
        // read unknown.
        assertEquals("android:0000000000000abc:unknown:unknown:2", NpnsSdkInterface.getFingerPrint(context));

        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("35123456789012345");
        // A 17-digit device id is cut to its first 15 digits in the fingerprint.
        assertEquals("android:0000000000000abc:351234567890123:unknown:2", NpnsSdkInterface.getFingerPrint(context));
    }

    @Test
    public void masksAndNotificationIds() {
        assertNull(DeviceInfo.maskString(null));
        // Five characters stay whole; at six, the first two and the last three remain around four
        // stars.
        assertEquals("abcde", DeviceInfo.maskString("abcde"));
        assertEquals("ab****def", DeviceInfo.maskString("abcdef"));

        int span = NotificationIdBounds.idRangeMax - NotificationIdBounds.idRangeMin;
        // Ids wrap at the span: 0 gives idRangeMin, and span + 1 gives idRangeMin + 1.
        assertEquals(NotificationIdBounds.idRangeMin, DeviceInfo.nextNotificationId(0));
        assertEquals(NotificationIdBounds.idRangeMin + 1, DeviceInfo.nextNotificationId(span + 1));
    }

    @Test
    public void resultWithoutCodeHasNone() {
        Bundle bundle = DeviceInfo.parseResultBundle("{\"description\":\"x\"}");
        // Without a code in the JSON, the bundle has no code key at all rather than a zero.
        assertFalse(bundle.containsKey("code"));
        bundle = DeviceInfo.parseResultBundle("{\"code\":3,\"info\":\"i\"}");
        assertEquals(3, bundle.getInt("code"));
        assertEquals("i", bundle.getString("info"));
    }
}
