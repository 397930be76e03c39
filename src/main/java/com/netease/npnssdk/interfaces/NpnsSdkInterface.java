/*
 * Static entry point for the push SDK. registerPush first checks that ConnectionService is
 * exported, then hands the app id, ticket, receiver class and alias to NpnsPushService as intent
 * extras. The other methods forward to the SdkClient singleton, LocalStore, DeviceInfo or Logger.
 * The push on/off flag is changed through SdkClient, while isPushStopped reads it back from
 * LocalStore.
 */
package com.netease.npnssdk.interfaces;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.netease.npnssdk.client.DeviceInfo;
import com.netease.npnssdk.client.Logger;
import com.netease.npnssdk.core.ConnectionService;
import com.netease.npnssdk.core.LocalStore;
import com.netease.npnssdk.core.NpnsPushService;
import com.netease.npnssdk.core.SdkClient;

public class NpnsSdkInterface {
    private static final String LOG_TAG = Logger.tagFor(NpnsSdkInterface.class);

    /**
     * Starts the push service with the given registration data, provided that
     * ConnectionService is exported.
     *
     * @param context
     * @param appId
     * @param ticket
     * @param receiverClass
     * @param alias
     */
    public static void registerPush(Context context, String appId, String ticket, Class receiverClass, String alias)
    {
        // When the service is not exported, registration ends with only a logged error and no
        // service intent is sent.
        if (!checkServiceExported(context)) {
            Logger.logError(LOG_TAG, "The `exported` attribute of ConnectionService has to be `true`!", true);
            return;
        }

        // The intent is built and started from the application context, and the extras are put
        // even when they are null.
        Intent intent = new Intent(context.getApplicationContext(), NpnsPushService.class);
        intent.putExtra("app_id", appId);
        intent.putExtra("ticket", ticket);
        intent.putExtra("receiver_class", receiverClass);
        intent.putExtra("alias", alias);
        context.getApplicationContext().startService(intent);
    }

    /**
     * The shorter overloads pass null for the receiver class and alias they omit.
     */
    public static void registerPush(Context context, String appId, String ticket) {
        registerPush(context, appId, ticket, null, null);
    }

    public static void registerPush(Context context, String appId, String ticket, Class receiverClass) {
        registerPush(context, appId, ticket, receiverClass, null);
    }

    public static boolean isPushServiceRegistered() {
        return SdkClient.getInstance().isRegistered();
    }

    public static String getFingerPrint(Context context) {
        return DeviceInfo.getDeviceIdentifier(context);
    }

    /**
     * Enables push and starts receiving messages.
     */
    public static void startReceivePushMessage() {
        // The push flag is switched on before receiving starts, whereas stopping only switches the
        // flag off.
        SdkClient.getInstance().enablePushService(true);
        SdkClient.getInstance().startReceiving();
    }

    /**
     * Disables push.
     */
    public static void stopReceivePushMessage() {
        SdkClient.getInstance().enablePushService(false);
    }

    public static boolean isPushStopped(Context context) {
        // The store is set up from the given context before the flag is read.
        LocalStore.init(context);
        Boolean isEnabled = LocalStore.getPushEnabled();
        // Only an explicitly stored false counts as stopped, so a flag that was never stored
        // (null) returns false. For example, null gives false, TRUE gives false and FALSE gives
        // true.
        if (isEnabled != null && isEnabled == false)
            return true;
        return false;
    }

    public static String getDeviceToken() {
        return SdkClient.getInstance().getToken();
    }

    public static void setDebugMode(boolean debug) {
        Logger.setDebugEnabled(debug);
    }

    public static void setLastestNotificationNumber(int number) {
        SdkClient.getInstance().setLatestNotificationNumber(number);
    }

    public static void setAlias(String alias, AliasCallback callback) {
        SdkClient.getInstance().setAlias(alias, callback);
    }

    public static boolean isConnectionAlive() {
        return SdkClient.getInstance().isConnected();
    }

    // Check whether the exported attribute of the ConnectionService is set to true
    private static boolean checkServiceExported(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String appPkgName = context.getPackageName();
        ComponentName cn = new ComponentName(appPkgName, ConnectionService.class.getName());
        boolean isExported = false;

        try {
            // This reads the exported flag of ConnectionService as declared under this app's own
            // package. If no such service is declared, NameNotFoundException leaves isExported
            // false, so the method returns false.
            isExported = packageManager.getServiceInfo(cn, PackageManager.GET_META_DATA).exported;

        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError(LOG_TAG, "The `exported` attribute of ConnectionService is not set!", true);
            e.printStackTrace();
        }

        return isExported;
    }
}
