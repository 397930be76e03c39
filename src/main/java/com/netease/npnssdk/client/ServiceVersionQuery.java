/*
 * Finds other packages that are running ConnectionService, asks each one for its version over a
 * Messenger, and reports the highest-versioned one to a ResultCallback. queryVersions binds to
 * each candidate through a VersionConnection, which sends the request once connected. ReplyHandler
 * records replies and removes answered services from pendingServices, and TimeoutTask forces a
 * result after 30 seconds. publishResult notifies once per query when a listener is set and
 * unbinds whatever is still bound; the package-private fields are the state these helper classes
 * share.
 */
package com.netease.npnssdk.client;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.netease.npnssdk.core.ConnectionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ServiceVersionQuery {

    static final String tag = Logger.tagFor(ServiceVersionQuery.class);

    private ResultCallback listener;

    /**
     * foundService and bestVersion hold the best reply so far; they start at null and -1, which is
     * also what the callback receives if no service answers.
     */
    volatile ComponentName foundService = null;
    volatile int bestVersion = -1;
    volatile boolean resultPublished = false;

    private Context context;

    /**
     * ReplyHandler holds this object through a weak reference, so the reply messenger does not
     * keep the query alive.
     */
    private final Messenger replyMessenger = new Messenger(new ReplyHandler(this));
    Map<ComponentName, Messenger> connectedMessengers = new HashMap<ComponentName, Messenger>();
    private Map<ComponentName, VersionConnection> pendingConnections =
            new HashMap<ComponentName, VersionConnection>();
    List<ComponentName> pendingServices = new LinkedList<ComponentName>();
    /**
     * Created without a looper argument, so timeouts run on the looper of the thread that
     * constructed this object.
     */
    private Handler timeoutHandler = new Handler();

    public ServiceVersionQuery(ResultCallback l) {
        listener = l;
    }

    public void queryVersions(Context ctx) {

        foundService = null;
        bestVersion = -1;
        resultPublished = false;

        connectedMessengers.clear();
        pendingConnections.clear();
        pendingServices.clear();
        context = ctx;

        // set maximum time out, in place of an earlier query's
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(new TimeoutTask(this), 30 * 1000);

        List<ComponentName> connectionServices = findConnectionServices(ctx);

        if (connectionServices.size() == 0) {
            publishResult();
            return;
        }

        // send 'request version' to each running connection service of other packages.
        for (ComponentName c : connectionServices) {

            // is myself?
            if (c.getPackageName().equals(ctx.getPackageName())) {
                // The calling app's own service is skipped so that it never competes with itself.
                continue;
            }

            VersionConnection vc = new VersionConnection(this);
            pendingConnections.put(c, vc);
            pendingServices.add(c);
            // With flags 0, BIND_AUTO_CREATE is not requested. When bindService returns false, the
            // entries added just above are rolled back.
            boolean success = bindForVersion(ctx, c, vc);
            Logger.logVerbose(tag, "query version from:" + c.getPackageName());

            if(!success) {
                Logger.logVerbose(tag, "query version from:" + c.getPackageName()+" failed!");
                pendingServices.remove(c);
                pendingConnections.remove(c);
            }
        }

        // When every bind failed, nothing will reply, so the result is published now rather than
        // after the timeout.
        if(pendingServices.size() == 0) {
            publishResult();
        }
    }

    private List<ComponentName> findConnectionServices(Context ctx) {

        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Matching is on the class name only, so the component's package name is what tells the
        // candidate apps apart.
        List<ActivityManager.RunningServiceInfo> serviceInfos  = am.getRunningServices(Integer.MAX_VALUE);

        List<ComponentName> conServices = new ArrayList<ComponentName>();

        for(int i=0;i < serviceInfos.size(); ++i) {

            ComponentName sn = serviceInfos.get(i).service;

            if(sn.getClassName().equals(ConnectionService.class.getName())) {
                conServices.add(sn);
            }
        }

        return conServices;
    }

    void sendVersionRequest(Messenger messenger) throws RemoteException {
        // 6: version request
        Message msg = Message.obtain(null, 6);
        // Replies come back to replyMessenger and are handled by ReplyHandler as message 7.
        msg.replyTo = replyMessenger;

        ConnectionService.withSignature(msg);

        messenger.send(msg);
    }

    synchronized final void publishResult() {

        // resultPublished is set only when a listener exists; without one, later calls repeat the
        // cleanup and notify no one.
        if(resultPublished) {
            return;
        }

        if(listener!=null) {
            listener.onServiceResult(foundService, bestVersion);
            resultPublished = true;
        }

        pendingServices.clear();
        // services that did not answer are still bound
        for (VersionConnection vc : pendingConnections.values()) {
            context.unbindService(vc);
        }
        pendingConnections.clear();
        connectedMessengers.clear();
    }

    private boolean bindForVersion(Context ctx, ComponentName service, VersionConnection vc) {
        Intent intent = new Intent();
        intent.setComponent(service);

        intent.putExtra("debug_mode", Logger.isDebugEnabled());
        intent.putExtra("signature", "YOUR_SIGNATURE_KEY");
        return ctx.bindService(intent,vc,0);
    }

    /**
     * Called for each service that replied; removing the entry from pendingConnections keeps
     * publishResult from unbinding the same connection again.
     */
    void unbindConnection(ComponentName serviceName) {

        if(context == null) {
            return;
        }

        VersionConnection vc = pendingConnections.get(serviceName);

        if(vc!=null) {
            context.unbindService(vc);
            pendingConnections.remove(serviceName);
        }

    }
}
