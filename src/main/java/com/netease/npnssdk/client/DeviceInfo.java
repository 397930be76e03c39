/*
 * Collects device and network details as URL-encoded query fragments, builds a colon-separated
 * device identifier, and offers small helpers for parsing a result JSON into a Bundle,
 * hex-encoding bytes, masking strings and mapping seeds to notification ids. All methods are
 * static and share no state besides the log tag. getDeviceIdentifier draws on getImei and
 * getSerialNumber, which both fall back to "unknown" and use isAlphanumeric to reject odd values.
 */
package com.netease.npnssdk.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    public static final String tag = Logger.tagFor(DeviceInfo.class);

    /**
     * parse the bundle by input result json string,the json format string
     * should have field "code" must,"info" and "description" optional.
     */
    public static Bundle parseResultBundle(String result) {

        Bundle params = new Bundle();
        try {
            JSONObject response = new JSONObject(result);

            // getInt throws when "code" is absent or cannot be converted to an int, so the catch
            // below returns an empty Bundle; "description" and "info" are read only after "code"
            // succeeds.
            params.putInt("code", response.getInt("code"));

            if (response.has("description")) {
                params.putString("description",
                        response.getString("description"));
            }

            if (response.has("info")) {
                params.putString("info",
                        response.getString("info"));
            }

        } catch (JSONException e) {
            Logger.logError(tag, "JSONException:" + e.getMessage());
            e.printStackTrace();
        }

        return params;
    }

    public static String bytesToHex(byte[] data) {
        final char[] HEX = "0123456789ABCDEF".toCharArray();
        char[] hex = new char[data.length * 2];

        for (int i = 0; i < data.length; i++) {
            // Masking with 0xff keeps negative bytes from sign-extending; each byte yields two
            // characters, high nibble first, e.g. 0xA7 gives v = 167, 167 >>> 4 = 10 -> 'A' and
            // 167 & 15 = 7 -> '7'.
            int v = data[i] & 0xff;
            hex[2 * i] = HEX[v >>> 4];
            hex[2 * i + 1] = HEX[v & 15];
        }

        return new String(hex);
    }

    public static String maskString(String text) {

        if (text == null) {
            return null;
        }

        int len = text.length();

        // Strings of five characters or fewer come back unchanged; longer ones keep the first two
        // and last three characters, so "abcdefgh" becomes "ab****fgh".
        if (len <= 5) {
            return text;
        } else {
            String retStr = text.substring(0, 2);
            retStr += "****";
            return retStr + text.substring(text.length() - 3, text.length());
        }
    }

    public static int nextNotificationId(int idSeed) {
        return NotificationIdBounds.idRangeMin
                + idSeed
                % (NotificationIdBounds.idRangeMax - NotificationIdBounds.idRangeMin);
    }

    public static String getOsInfo() {

        String osInfo = "";

        try {
            // Each value is URL-encoded so the result can be appended to a query string as
            // os=...&model=...&brand=...; if encoding fails, the whole string is replaced by the
            // unknown values, not just the failing field.
            osInfo += ("os=" + URLEncoder.encode(android.os.Build.VERSION.RELEASE, "utf-8"));
            osInfo += ("&model=" + URLEncoder.encode(android.os.Build.MODEL, "utf-8"));
            osInfo += ("&brand=" + URLEncoder.encode(android.os.Build.BRAND, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            osInfo = "os=unknown&model=unknown&brand=unknown";
        }
        return osInfo;
    }

    public static String getNetworkInfo(Context context) {

        // Every early exit returns the same "net_type=unknown" fragment, so callers get a
        // parseable key even without a context, a connectivity service or an active network.
        if (context == null) {
            return "net_type=unknown";
        }

        String networkInfo = "";

        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return "net_type=unknown";
        }

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo == null) {
            return "net_type=unknown";
        }

        String extraInfo = netInfo.getExtraInfo();

        try {
            networkInfo += ("net_type=" + URLEncoder.encode(netInfo.getTypeName(), "utf-8"));

            if (extraInfo != null) {
                // The extra info is cut to 20 characters before encoding, so the encoded fragment
                // can still be longer than 20 characters when it contains escaped characters.
                if (extraInfo.length() > 20) {
                    extraInfo = extraInfo.substring(0, 20);
                }
                networkInfo += ("&net_extra=" + URLEncoder.encode(extraInfo, "utf-8"));
            }
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
            // Falls back to the type key alone and drops any partly built fragment.
            networkInfo = "net_type=unknown";
        }

        return networkInfo;
    }

    public static String getDeviceIdentifier(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // left-pad the android id with zeros to 16 characters
        if (androidId.length() < 16) {
            int zeroLen = 16 - androidId.length();
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < zeroLen; ++i) {
                b.append('0');
            }

            b.append(androidId);
            androidId = b.toString();
        }

        final String pattern = "%s:%s:%s:%s";
        final int simCount = 2;

        // The result has the form android:<16-char id>:<imei or unknown>:<serial or unknown>:2,
        // with the trailing 2 coming from simCount.
        String identifier = String.format(pattern, androidId, getImei(context),
                getSerialNumber(), simCount);

        identifier = "android:" + identifier;

        return identifier;
    }

    private static String getImei(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String imei = tm.getDeviceId();

        // Missing, empty or non-alphanumeric values become "unknown"; valid values longer than 15
        // characters are truncated to their first 15.
        if (imei == null || imei.equals("") || !isAlphanumeric(imei)) {
            imei = "unknown";
        } else if (imei.length() > 15) {
            imei = imei.substring(0, 15);
        }

        return imei;
    }

    private static String getSerialNumber() {

        // Build.SERIAL exists only from API level 9, so older platforms report "unknown".
        if (Build.VERSION.SDK_INT < 9) {
            return "unknown";
        }

        String serial = Build.SERIAL;
        if (serial == null || serial.equals("") || !isAlphanumeric(serial)) {
            serial = "unknown";
        } else if (serial.length() > 20) {
            serial = serial.substring(0, 20);
        }
        return serial;
    }

    public static boolean isAlphanumeric(String str) {
        // Returns true when no character outside a-z, A-Z and 0-9 is found, so the empty string
        // also counts as alphanumeric; the callers reject empty values separately.
        Pattern p = Pattern.compile("[^a-zA-Z0-9]");

        Matcher m = p.matcher(str);

        return !m.find();
    }

}
