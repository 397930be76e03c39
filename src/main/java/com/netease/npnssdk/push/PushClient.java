/*
 * Entry point for the three HTTP calls. register, bindApp and the static setAlias each build a
 * fresh AsyncTask and execute it, because one AsyncTask runs only once. Results come back through
 * the given callbacks from onPostExecute on the main thread. TAG is shared with the task classes
 * for logging.
 */
package com.netease.npnssdk.push;

import com.netease.npnssdk.interfaces.AliasCallback;

import com.netease.npnssdk.client.Logger;
import com.netease.npnssdk.core.KeyTimestamp;

/**
 * 推送客户端
 *
 */
public class PushClient {

    private KeyTimestamp session = new KeyTimestamp();
    static final String TAG = Logger.tagFor(PushClient.class);

    /**
     * 完成消息注册
     */
    public void register(String appId, String ticket, String fingerprint, RegisterCallback callback) {
        new RegisterTask(appId, ticket, fingerprint, callback).execute();
    }

    /**
     * 将手机端ID与应用绑定
     */
    public void bindApp(String appId, String ticket, String deviceId, String alias,
                        BindAppCallback callback) {
        new BindAppTask(appId, ticket, deviceId, alias, callback).execute();
    }

    /**
     * 设置SDK 别名
     * @param alias 需要设置的别名，为空串时删除别名
     */
    public static void setAlias(String alias, String appId, String deviceId, String ticket,
                                AliasCallback callback) {
        new AliasTask(alias, appId, deviceId, ticket, callback).execute();
    }
}
