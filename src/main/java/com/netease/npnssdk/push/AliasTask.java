/*
 * Sets or deletes a device alias on the push server in the background and reports the outcome
 * through an AliasCallback. A non-empty alias is posted as a JSON body to the alias endpoint. An
 * empty alias is posted with no body to the delete endpoint. Both requests carry the ticket
 * header. doInBackground reduces the response to one integer, and onPostExecute logs it and passes
 * it to the callback together with the alias, so the caller can tell a set from a delete.
 */
package com.netease.npnssdk.push;

import android.os.AsyncTask;
import android.os.Bundle;

import com.netease.npnssdk.interfaces.AliasCallback;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.netease.npnssdk.client.DeviceInfo;
import com.netease.npnssdk.client.Logger;

/**
 * An AsyncTask can run only once, so a new instance is needed for each alias change.
 */
class AliasTask extends AsyncTask<Void, Void, Integer> {
    /**
     * The empty string selects deletion and any other value is set. alias is dereferenced without
     * a null check, so callers pass "" rather than null to delete.
     */
    private String alias;
    private String appId;
    private String deviceId;
    private String ticket;
    private AliasCallback callback;

    public AliasTask(String alias, String appId, String deviceId, String ticket, AliasCallback callback) {
        this.alias = alias;
        this.appId = appId;
        this.deviceId = deviceId;
        this.ticket = ticket;
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Stays -1 when the request throws, so a network or JSON failure reaches the callback as
        // -1.
        int httpStatus = -1;
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpResponse httpResponse = null;
            // The same empty-string test in onPostExecute picks the log text, so the two tests
            // must stay in agreement.
            if (!alias.equals("")) {
                String setAliasPost = "sdk/v1/device/%s/%s/alias?v=1.1.3";
                // appId and deviceId fill the two path slots in that order. For example, app a1
                // and device d9 give the path sdk/v1/device/a1/d9/alias.
                setAliasPost = "http://device-api.push.example/" + String.format(setAliasPost, appId, deviceId);
                JSONObject bodyObject = new JSONObject();
                bodyObject.put("alias", alias);

                HttpPost httpPost = new HttpPost(setAliasPost);
                StringEntity bodyEntity = new StringEntity(bodyObject.toString(), HTTP.UTF_8);
                httpPost.setEntity(bodyEntity);
                httpPost.setHeader("Content-Type", "application/json");
                httpPost.setHeader("X-NPNs-Ticket", ticket);

                httpResponse = httpClient.execute(httpPost);
            } else {
                String deleteAliasPost = "sdk/v1/device/%s/%s/alias/delete?v=1.1.3";
                deleteAliasPost = "http://device-api.push.example/" + String.format(deleteAliasPost, appId, deviceId);
                HttpPost httpPost = new HttpPost(deleteAliasPost);
                httpPost.setHeader("Content-Type", "application/json");
                httpPost.setHeader("X-NPNs-Ticket", ticket);

                httpResponse = httpClient.execute(httpPost);
            }
            int httpCode = -1;
            // On HTTP 200 the result is the code field parsed from the body, not 200 itself. Any
            // other status is passed on unchanged, so a 503 reaches the callback as 503.
            switch (httpResponse.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_OK:
                    HttpEntity entity = httpResponse.getEntity();
                    // A 200 with no entity leaves httpCode at -1, which is then reported as a
                    // failure.
                    if (entity != null) {
                        Bundle parsed = DeviceInfo.parseResultBundle(EntityUtils.toString(entity));
                        httpCode = parsed.getInt("code");
                    }
                    break;

                default:
                    httpCode = httpResponse.getStatusLine().getStatusCode();
                    break;
            }
            httpStatus = httpCode;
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
            // Shutting down the connection manager in finally releases the client's connections on
            // every path, including the exception paths.
            httpClient.getConnectionManager().shutdown();
        }
        return httpStatus;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // 服务端返回码0表示成功
        if (result == AliasCallback.SUCCEED) {
            if (this.alias.equals("")) {
                Logger.logVerbose(PushClient.TAG, "delete alias succeed!", true);
            } else {
                Logger.logVerbose(PushClient.TAG, "set alias succeed!", true);
            }
        } else {
            if (this.alias.equals("")) {
                Logger.logError(PushClient.TAG, "delete alias failed! status code=" + result, true);
            } else {
                Logger.logError(PushClient.TAG, "set alias failed! status code=" + result, true);
            }
        }

        // The callback is optional, and the log lines above are written either way.
        if (this.callback != null) {
            callback.onResult(result, this.alias);
        }
    }
}
