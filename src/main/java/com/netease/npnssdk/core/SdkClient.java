/*
 * Singleton client that registers an app for push delivery. registerPush stores the app's identity
 * and receiver, startReceiving asks for the newest running connection service version, and
 * onServiceResult binds to that service, whose replies arrive through IncomingHandler. A repeating
 * alarm drives sendHeartBeat, which reconnects when acknowledgements stop arriving, and bindDevice
 * passes the device token from the service to PushClient. Incoming messages and status changes
 * reach the app as broadcasts, sent either explicitly to a given receiver class or through
 * LocalBroadcastManager. The bound, registered, token and serviceMessenger state is shared with
 * ConnectionServiceConnection, BindDeviceCallback and IncomingHandler.
 */
package com.netease.npnssdk.core;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.netease.npnssdk.client.DeviceInfo;
import com.netease.npnssdk.client.Logger;
import com.netease.npnssdk.client.ResultCallback;
import com.netease.npnssdk.client.ServiceVersionQuery;
import com.netease.npnssdk.interfaces.AliasCallback;
import com.netease.npnssdk.interfaces.BaseReceiver;
import com.netease.npnssdk.push.PushClient;
import com.netease.npnssdk.receivers.ConnectivityListener;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkClient implements ResultCallback, ConnectivityListener {
    static final String TAG = Logger.tagFor(SdkClient.class);

    /**
     * Set by registerPush; while it is still null, most public methods do nothing or log an error.
     */
    Context context;
    String token;

    private String appId;
    private String ticket;
    private String userAccount;
    private String packageName;

    /**
     * Set to true as soon as bindService succeeds, before the connection callback has delivered
     * serviceMessenger.
     */
    boolean bound;
    private AlarmManager alarmManager;
    private PendingIntent heartBeatIntent;
    /**
     * Heartbeats that may still go out without an ack before a reconnect is forced; see
     * sendHeartBeat.
     */
    private int heartbeatsLeft = 1;

    /**
     * Fallback receiver registered with LocalBroadcastManager when no receiver class is given.
     */
    private BroadcastReceiver localReceiver = null;
    /**
     * When set, every broadcast goes explicitly to this class instead of through the local
     * receiver.
     */
    private Class targetReceiver = null;

    /**
     * Maps a strictly increasing time key to the id of the notification shown, oldest first, so
     * the earliest entry can be cancelled.
     */
    private TreeMap<Long, Integer> notificationHistory = new TreeMap<Long, Integer>();
    private int maxNotifications = 5;

    private PushClient apiClient;
    private ServiceVersionQuery versionChecker;

    private ComponentName connectionService;
    private Messenger replyMessenger;
    /**
     * Null until the service connects and again after it disconnects; every send method returns
     * early while it is null.
     */
    Messenger serviceMessenger = null;
    private ServiceConnection serviceConnection = new ConnectionServiceConnection(this);

    /**
     * True while a version query is outstanding, so repeated startReceiving calls do not start
     * another; onServiceResult clears it.
     */
    private volatile boolean connecting = false;
    volatile boolean registered = false;
    private boolean connectionState = false;

    private static SdkClient instance = null;

    private SdkClient(){
        this.apiClient = new PushClient();
        this.versionChecker = new ServiceVersionQuery(this);
    }

    /**
     * Creates the single instance lazily under the class lock; every later call returns the same
     * object.
     */
    public static SdkClient getInstance() {
        synchronized (SdkClient.class){
            if (instance == null) {
                instance = new SdkClient();
                Logger.logVerbose(TAG, "new SdkClient()");
            }
        }
        return instance;
    }

    /**
     * Register device on Netease Notification Service.
     */
    public synchronized void registerPush(final Context context,
                                          final String appId,
                                          final String ticket,
                                          final Class receiverClass){
        // Registers without a user account.
        this.registerPush(context, appId, ticket, receiverClass, null);

    }

    /**
     * Register device on Netease Notification Service.
     */
    public synchronized void registerPush(final Context context,
                                          final String appId,
                                          final String ticket,
                                          final Class receiverClass,
                                          String userAccount) {
        // TextUtils.equals treats two nulls as equal, so registering the same app and account
        // again keeps the token. A change in either one clears the token and the registered flag
        // so the device binds again.
        if (!TextUtils.equals(this.appId, appId) || !TextUtils.equals(this.userAccount, userAccount)) {
            // bound for another app or account: register and bind again
            this.token = null;
            this.registered = false;
        }
        this.context = context;
        // The handler is built on the calling thread's Looper, so registerPush must be called from
        // a thread that has one.
        this.replyMessenger = new Messenger(new IncomingHandler(this));
        this.appId = appId;
        this.ticket = ticket;
        this.userAccount = userAccount;
        this.packageName = this.context.getPackageName();

        configureReceiver(receiverClass);

        //register to remote
        LocalStore.init(context);
        final Boolean enabled = LocalStore.getPushEnabled();
        // A null setting means push was never turned off and counts as enabled; when push is
        // disabled, nothing is started.
        if (enabled == null || enabled) {

                // With a kept token and a live binding, bindDevice finds the token unchanged and
                // only marks the client registered, without a network call.
                if (token != null && bound){
                    bindDevice(token);
                }
                else{
                    startReceiving();
                }

        }
    }

    /**
     * A non-null class replaces any earlier one. A null class registers the local fallback
     * receiver once and leaves any earlier target class in place.
     */
    private void configureReceiver(Class targetReceiver){
        if (targetReceiver != null){
            this.targetReceiver = targetReceiver;
        }
        else if (localReceiver == null){
            localReceiver = new BaseReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.netease.npnssdk.intent.PUSH_NOTIFICATION_RECEIVED");
            filter.addAction("com.netease.npnssdk.intent.USER_MESSAGE_RECEIVED");
            filter.addAction("com.netease.npnssdk.intent.REGISTRATION_STATUS_RECEIVED");
            LocalBroadcastManager.getInstance(context).registerReceiver(localReceiver, filter);
        }
    }

    /**
     * Start to receiving push notifications from Netease Notification Service.
     *
     */
    public synchronized void startReceiving() {
        if (context == null) {
            Logger.logError(TAG, "startReceivePushMessage() failed, Please call registerPush() first!", true);
            return;
        }

        if (connecting){
            return;
        }

        connecting = true;
        Logger.logVerbose(TAG, "Get the latest version of others running ConnectionServices");

        // The result arrives later through onServiceResult, which clears connecting.
        versionChecker.queryVersions(context);
    }

    /**
     * Enable or disable push service.
     *
     * @param enabled true means enable push service; false means disable.
     */
    public void enablePushService(final boolean enabled){
        if (context == null){
            return;
        }

        if (enabled){
            Logger.logVerbose(TAG, "Enable push service!");
        }
        else{
            Logger.logVerbose(TAG, "Disable push service!");
        }

        LocalStore.init(context);
        // Only the stored setting changes here. Once push is disabled, the next sendHeartBeat
        // stops receiving.
        LocalStore.setPushEnabled(enabled);

    }
    /**
     * Stop receive push notifications from Netease Notification Service.
     *
     */
    public synchronized void stopReceiving() {
        if (context == null) {
            Logger.logError(TAG, "stopReceivePushMessage() failed, Please call registerPush() first!", true);
            return;
        }

        if (bound){
            Logger.logVerbose(TAG, "stop receiving push notification", true);
            unbindConnectionService();
        }

        // The alarm is cancelled even when not bound, so no heartbeats follow a stop.
        if (alarmManager != null && heartBeatIntent != null){
            Logger.logDebug(TAG, "Cancel heart beat alarm");
            alarmManager.cancel(heartBeatIntent);
        }
    }

    /**
     * Set an alias for this device.
     *
     * @param alias the alias of the device.
     */
    public void setAlias(String alias, AliasCallback aliasCallback){
        // The server call needs all three values; without them the callback gets
        // SERVICE_NOT_REGISTERED and no request is made.
        if (appId == null || ticket == null || token == null) {
            Logger.logError(TAG, "setAlias(): push service is not registered!", true);
            if (aliasCallback != null){
                aliasCallback.onResult(AliasCallback.SERVICE_NOT_REGISTERED, alias);
            }

            return;
        }

        PushClient.setAlias(alias, appId, token, ticket, aliasCallback);

    }

    /**
     * Set the maximum number of notifications to keep after replacing them
     *  with subsequent notification posted.
     *
     * @param number maximum number of notifications to keep.
     */
    public void setLatestNotificationNumber(int number) {
        if (context == null) {
            Logger.logError(TAG, "setLatestNotificationNumber() failed, Please call registerPush() first!", true);
            return;
        }

        LocalStore.setLatestNotifyNumber(number);
        // Takes effect from the next notification on, and broadcastPushNotification trims at most
        // one entry per call.
        this.maxNotifications = number;
    }

    /**
     * Get the token of the device.
     *
     */
    public String getToken(){
        return token;
    }

    public boolean isRegistered(){
        return registered;
    }

    public boolean isPushDisabled() {
        LocalStore.init(this.context);
        final Boolean enabled = LocalStore.getPushEnabled();
        // Push counts as disabled only when the stored value is explicitly false.
        if (enabled == null || enabled) {
            return false;
        }
        return true;
    }

    /**
     * this method is called when a device connectivity state is changed
     *
     * @param connected a boolean value indicating if the device is connected
     */
    @Override
    public void onNetworkChanged(boolean connected) {
        Logger.logVerbose(TAG, "onConnectivityChanged() is called");

        if (connected){
            Logger.logVerbose(TAG, "The network is connected!");
        }
    }

    @Override
    public void onServiceResult(ComponentName latestConnectionService, int version){
        Logger.logVerbose(TAG, "Latest version of others running ConnectionService:" +
                version);

        connecting = false;

        // Versions up to 111 pass this check; 112 or more stops receiving and reports the
        // connection as down.
        if (version - 11 > 100){
            Logger.logError(TAG, "SDK is too old! please update!", true);
            this.stopReceiving();
            setConnectionState(false);
            return;
        }

        // Services from version 11 on are used as reported; older ones fall back to the
        // ConnectionService in this app's own package.
        if (version >= 11){
            this.connectionService = latestConnectionService;
        }
        else{
            this.connectionService = new ComponentName(packageName,
                    ConnectionService.class.getName());
        }

        // Only a fresh bind schedules the heartbeat. When already bound, the registration is sent
        // again over the existing messenger instead.
        if (!bound){
            bindConnectionService();
            scheduleHeartBeat();
        }
        else{
            //Already bound: send the registration again.
            sendRegistrationToService();
        }
    }

    /**
     * Bind to a ConnectionService instance.
     *
     */
    private void bindConnectionService() {
        if (connectionService == null){
            Logger.logError(TAG, "Failed to get the latest ConnectionService", true);
            return;
        }

        Intent it = new Intent();
        it.setComponent(connectionService);

        it.putExtra("debug_mode", Logger.isDebugEnabled());
        it.putExtra("signature", "CONNECTION_SIGNATURE_PLACEHOLDER");

        Logger.logVerbose(TAG, "Bind to ConnectionService: " +
                connectionService.toString(), true);
        // BIND_AUTO_CREATE starts the service if needed; the messenger arrives later in
        // ConnectionServiceConnection.onServiceConnected.
        if (context.bindService(it, serviceConnection, Context.BIND_AUTO_CREATE)) {
            bound = true;
        } else {
            bound = false;
            Logger.logError(TAG, "Bind to ConnectionService failed!", true);
        }
    }

    /**
     * Unbind from the ConnectionService instance if bound.
     *
     */
    private void unbindConnectionService() {
        if (bound) {
            if (serviceMessenger != null) {
                // The stop message needs the messenger, so it is sent while the binding still
                // exists.
                sendStopReceivingToService();
            }
            context.unbindService(serviceConnection);

            bound = false;
        }
    }

    void bindDevice(final String token){
        if(token == null || appId == null || ticket == null){
            return;
        }

        // An unchanged token means the device is already bound. Otherwise PushClient binds it, and
        // BindDeviceCallback stores the new token on success.
        if (this.token != null && this.token.equals(token)) {
            registered = true;
            Logger.logVerbose(TAG, "Device already bind to NPNs");
        } else {
            apiClient.bindApp(appId, ticket, token, userAccount,
                    new BindDeviceCallback(this));
        }
    }

    /**
     * Send registration information to the ConnectService.
     *
     */
     final void sendRegistrationToService() {
        if (serviceMessenger == null) {
            return;
        }

        // Code 0 carries the registration; replyTo tells the service where to send its replies,
        // which land in IncomingHandler.
        Message msg = Message.obtain(null, 0);
        // Set reply messenger
        msg.replyTo = replyMessenger;

        Bundle bundle = new Bundle();
        bundle.putString("app_id", appId);
        bundle.putString("ticket", ticket);
        bundle.putString("package_name", packageName);
        msg.setData(bundle);

        ConnectionService.withSignature(msg);

        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            Logger.logError(TAG, "RemoteException:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Send stop receiving message to ConnectionService
     *
     */
    private  void sendStopReceivingToService(){
        if (serviceMessenger == null) {
            return;
        }

        // Code 1 asks the service to stop delivering for this app id.
        Message msg = Message.obtain(null, 1);

        Bundle bundle = new Bundle();
        bundle.putString("app_id", appId);
        msg.setData(bundle);

        ConnectionService.withSignature(msg);

        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            Logger.logError(TAG, "RemoteException:" + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Acknowledge NPNs Server that a push notification has been received.
     *
     * @param messageId messageId in the push notification received.
     */
     void sendMessageAck(int messageId){
        if (serviceMessenger == null) {
            return;
        }

        // Code 4 acknowledges one message id for this app.
        Message msg = Message.obtain(null, 4);

        Bundle bundle = new Bundle();
        bundle.putString("app_id", appId);
        bundle.putInt("msg_id", messageId);
        msg.setData(bundle);

        ConnectionService.withSignature(msg);

        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            Logger.logError(TAG, "RemoteException:" + e.getMessage());
            e.printStackTrace();
        }
    }

    public void sendHeartBeat(){
        // never send heartbeat when push service is disabled
        if (isPushDisabled()) {
            this.stopReceiving();
            setConnectionState(false);
            return;
        }

        Logger.logVerbose(TAG, "Send heart beat to ConnectionService", true);

        if (serviceMessenger == null) {
            Logger.logError(TAG, "Send heartbeat failed: no ConnectionService!", true);
        }
        else{
            Message msg = Message.obtain(null, 9);
            msg.replyTo = replyMessenger;

            ConnectionService.withSignature(msg);

            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Logger.logError(TAG, "RemoteException:" + e.getMessage());
                e.printStackTrace();
            }
        }

        // The counter is read before it is decremented. Starting from 1, a heartbeat leaves 0 and
        // passes; the next one with no ack in between reads 0 and forces a reconnect, as does a
        // lost binding. Each ack handled in IncomingHandler sets the counter back to 1.
        if (heartbeatsLeft-- <= 0 || !bound) {
            Logger.logWarn(TAG, "Heartbeat ACK expired, reconnect to ConnectionService!", true);
            heartbeatsLeft = 1;
            this.stopReceiving();
            this.startReceiving();
        }
    }

    final void resetHeartbeatCount(){
        heartbeatsLeft = 1;
    }

    /**
     * Query latest version of running ConnectionService from ConnectionService
     *
     */
    final void sendVersionQuery(){
        if (serviceMessenger == null) {
            return;
        }

        // Code 8 asks the service for its version; the reply arrives as code 7 in IncomingHandler.
        Message msg = Message.obtain(null, 8);
        ConnectionService.withSignature(msg);

        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            Logger.logError(TAG, "RemoteException:" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void scheduleHeartBeat(){
        if (context == null){
            return;
        }

        prepareHeartBeatAlarm();
        // Wakes the device about every 300000 ms (five minutes), starting five minutes from now;
        // inexact repeating lets the system batch the alarm.
        alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 300000L,
                300000L,
                heartBeatIntent);
    }

    private void prepareHeartBeatAlarm(){
        // The PendingIntent is built once and reused, so cancel and schedule always target the
        // same alarm.
        if (heartBeatIntent == null){
            Intent it = new Intent(context, NpnsPushService.class);
            it.putExtra("com.netease.npnssdk.intent.SEND_HEART_BEAT", true);
            heartBeatIntent = PendingIntent.getService(
                    context,
                    0,
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        if (alarmManager == null){
            alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        }

        // Clears any earlier schedule before scheduleHeartBeat sets the new one.
        alarmManager.cancel(heartBeatIntent);
    }

    void broadcastRegistrationStatus(final Bundle bundle){
        if (context == null){
            return;
        }

        Intent it = new  Intent();
        it.setAction("com.netease.npnssdk.intent.REGISTRATION_STATUS_RECEIVED");
        it.putExtra("status_code", bundle.getInt("status_code"));
        it.putExtra("token", bundle.getString("token"));
        it.putExtra("ttl", bundle.getString("ttl"));

        // An explicit component takes precedence. The local broadcast is used only when no class
        // was given, and nothing is sent if neither receiver exists.
        if (targetReceiver != null){
            it.setComponent(new ComponentName(context, targetReceiver));
            context.sendBroadcast(it);
        }
        else if (localReceiver != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(it);
        }
    }

    private void broadcastConnectionStatus(final boolean state){
        if (context == null){
            return;
        }

        Intent it = new  Intent();
        it.setAction("com.netease.npnssdk.intent.CONNECTION_STATUS_RECEIVED");
        it.putExtra("connection_state", state);

        if (targetReceiver != null){
            it.setComponent(new ComponentName(context, targetReceiver));
            context.sendBroadcast(it);
        }
        else if (localReceiver != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(it);
        }
    }

    void broadcastPushNotification(final int msgId, final String payload){
        if (context == null){
            return;
        }
        // one key a notification, in the order they came, even within one millisecond
        long key = System.currentTimeMillis();
        // Example: if the last key is 1000 and the clock still reads 1000, the new key is 1001, so
        // two notifications in one millisecond never overwrite each other.
        if (!notificationHistory.isEmpty()) {
            key = Math.max(key, notificationHistory.lastKey() + 1);
        }
        notificationHistory.put(key, DeviceInfo.nextNotificationId(msgId));

        // Keep only the latest notifications, cancel the oldest one
        if (notificationHistory.size() > maxNotifications) {
            NotificationManager manager = (NotificationManager)
                    (context.getSystemService(Context.NOTIFICATION_SERVICE));
            Integer earliestNotificationId = notificationHistory
                    .get(notificationHistory.firstKey());
            notificationHistory.remove(notificationHistory.firstKey());
            manager.cancel(earliestNotificationId);
        }

        Intent it = new  Intent("com.netease.npnssdk.intent.PUSH_NOTIFICATION_RECEIVED");
        it.putExtra("msg_id", msgId);
        it.putExtra("payload", payload);

        if (targetReceiver != null){
            it.setComponent(new ComponentName(context, targetReceiver));
            context.sendBroadcast(it);
        }
        else if (localReceiver != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(it);
        }
    }

    final void broadcastUserMessage(final int msgId, final String payload){
        if (context == null){
            return;
        }

        Intent it = new  Intent("com.netease.npnssdk.intent.USER_MESSAGE_RECEIVED");
        it.putExtra("msg_id", msgId);
        it.putExtra("payload", payload);

        if (targetReceiver != null){
            it.setComponent(new ComponentName(context, targetReceiver));
            context.sendBroadcast(it);
        }
        else if (localReceiver != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(it);
        }
    }

    final boolean isDummyMessage(final String jsonMessage){

        try {
            final JSONObject messageJson = new JSONObject(jsonMessage);
            // Only an explicit "dummy" key marks a dummy. Invalid JSON, or a value that cannot be
            // read as a boolean, throws and counts as not dummy.
            if (messageJson.has("dummy")){
                return messageJson.getBoolean("dummy");
            }

            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.logError(TAG, "JSONException:" + e.getMessage());
        }

        return false;
    }

    final void setConnectionState(final boolean state){
        // Repeated reports of the same state are not broadcast, and since the field starts false,
        // an initial false is never broadcast.
        if (state != connectionState) {
            connectionState = state;
            broadcastConnectionStatus(state);
        }
    }

    public boolean isConnected(){
        return connectionState;
    }
}
