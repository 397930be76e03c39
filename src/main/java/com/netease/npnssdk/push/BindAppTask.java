/*
 * Binds a device ID to an app on the push server in the background and reports a StatusResult plus
 * the device ID through BindAppCallback. doInBackground posts to a URL built from appId and
 * deviceId with the ticket header, and adds a JSON body holding the alias when one is given. It
 * stores the result code and description in a Bundle. onPostExecute turns that Bundle into a
 * StatusResult and treats only code 200 as success.
 */
package com.netease.npnssdk.push;

import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.netease.npnssdk.client.DeviceInfo;
import com.netease.npnssdk.client.Logger;
import com.netease.npnssdk.core.StatusResult;

/**
 * 绑定App
 */
class BindAppTask extends AsyncTask<Void, Void, Bundle> {
    private String appId;
    private String deviceId;
    private String ticket;
    private BindAppCallback callback;
    private String alias;

    /**
     * ticket comes before deviceId here, unlike in AliasTask's constructor, so argument order
     * matters when calling it.
     */
    public BindAppTask(String appId, String ticket, String deviceId, String alias,
                       BindAppCallback callback) {
        this.appId = appId;
        this.deviceId = deviceId;
        this.ticket = ticket;
        this.alias = alias;
        this.callback = callback;
    }

    @Override
    protected Bundle doInBackground(Void... params) {
        Bundle result = new Bundle();
        HttpClient httpClient = new DefaultHttpClient();
        // This limits only connecting, to 30000 ms (30 s). No read timeout is set here.
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
        // 向数据中心发送绑定请求
        String cpns = "http://device-api.push.example/";
        String apiBind = "sdk/v1/device/%s/%s/1?v=1.1.3";
        apiBind = String.format(apiBind, appId, deviceId);
        cpns += apiBind;
        HttpPost httpPost = new HttpPost(cpns);

        HttpResponse httpResponse = null;
        try {
            httpPost.setHeader("X-NPNs-Ticket", ticket);
            // A null alias sends the request with no body and no Content-Type. An empty string
            // still sends {"alias":""}.
            if (alias != null) {
                JSONObject bodyObject = new JSONObject();
                bodyObject.put("alias", alias);
                StringEntity bodyEntity = new StringEntity(bodyObject.toString(), HTTP.UTF_8);
                httpPost.setEntity(bodyEntity);
                httpPost.setHeader("Content-Type", "application/json");
            }
            httpResponse = httpClient.execute(httpPost);

            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Starts at 0, so a 200 with no entity yields code 0 and an empty message, which
            // onPostExecute reports as failure.
            int httpCode = 0;
            String message = "";
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    HttpEntity entity = httpResponse.getEntity();
                    if (entity != null) {
                        Bundle parsed = DeviceInfo.parseResultBundle(EntityUtils.toString(entity));
                        // Success needs the body's code to be 200, not just the HTTP status. For
                        // example, HTTP 200 with code 500 in the body is reported as 500.
                        httpCode = parsed.getInt("code");
                        message = parsed.getString("description");
                    }
                    break;
                default:
                    httpCode = statusCode;
                    break;
            }
            result.putInt("status_code", httpCode);
            result.putString("status_message", message);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Logger.logError(PushClient.TAG, "ClientProtocolException:" + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logError(PushClient.TAG, "IOException:" + e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.logError(PushClient.TAG, "JSONException:" + e.getMessage());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Bundle result) {
        super.onPostExecute(result);
        // 通过BindAppCallback回调将消息返回给APP
        if (this.callback == null) {
            Logger.logWarn(PushClient.TAG, "BindAppCallback not set!");
            return;
        }

        // The default -1 covers the empty Bundle left by an exception.
        StatusResult status = new StatusResult(result.getInt("status_code", -1));
        if (status.code != HttpStatus.SC_OK) {
            // On failure the server's description is replaced by a fixed message, so only the code
            // carries the detail.
            status.message = "Register APP to NPNs failed!";
        } else {
            status.message = result.getString("status_message");
        }
        callback.onResult(status, deviceId);
    }
}
