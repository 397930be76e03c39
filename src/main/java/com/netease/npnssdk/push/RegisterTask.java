/*
 * Registers the app for push on the node service in the background and delivers a token and
 * session key through RegisterCallback. doInBackground posts the fingerprint as a UTF-8 form field
 * with the ticket header, and keeps only the raw HTTP status and body. onPostExecute, on the main
 * thread, parses token, session_key and timestamp from the JSON body. Every outcome except a full
 * parse calls onRegistered with a null token and a null timestamp.
 */
package com.netease.npnssdk.push;

import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.netease.npnssdk.client.Logger;
import com.netease.npnssdk.core.KeyTimestamp;
import com.netease.npnssdk.core.StatusResult;

/**
 * 向数据中心进行消息推送业务的注册
 *
 */
class RegisterTask extends AsyncTask<Void, Void, Bundle> {
    private String appId;
    private String ticket;
    private String fingerprint;
    private RegisterCallback callback;

    public RegisterTask(String appId, String ticket, String fingerprint, RegisterCallback callback) {
        this.appId = appId;
        this.ticket = ticket;
        this.fingerprint = fingerprint;
        this.callback = callback;
    }

    @Override
    protected Bundle doInBackground(Void...params) {
        Bundle result = new Bundle();
        HttpClient httpClient = new DefaultHttpClient();
        // This limits only connecting, to 30 s, as in BindAppTask.
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);

        String cpnsRegisterUrl = "http://node-api.push.example/";
        String api = "sdk/v1/register/%s?v=1.1.3";
        api = String.format(api, appId);
        cpnsRegisterUrl += api;
        HttpPost httpPost = new HttpPost(cpnsRegisterUrl);
        httpPost.setHeader("X-NPNs-Ticket", ticket);

        HttpResponse httpResponse = null;
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        // UrlEncodedFormEntity sends this as the form pair finger_print=<value>.
        parameters.add(new BasicNameValuePair("finger_print", fingerprint));
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
            httpResponse = httpClient.execute(httpPost);

            // The HTTP status is stored unchanged, unlike BindAppTask and AliasTask, which read a
            // code from the body.
            result.putInt("status_code", httpResponse.getStatusLine().getStatusCode());
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                result.putString("response_body", EntityUtils.toString(entity));
            }
        } catch (ClientProtocolException e) {
            Logger.logError(PushClient.TAG, "ClientProtocolException:" + e.getMessage());
        } catch (IOException e) {
            Logger.logError(PushClient.TAG, "IOException:" + e.getMessage());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Bundle result) {
        super.onPostExecute(result);
        // Without a callback the response is discarded unparsed.
        if (this.callback == null) {
            return;
        }
        // After an exception status_code was never put, so getInt returns the Bundle default 0 and
        // the failure branch runs with code 0.
        int statusCode = result.getInt("status_code");
        // Any status other than 200 fails without reading the body. For example, 401 yields
        // StatusResult(401, ...) with a null token.
        if (statusCode != HttpStatus.SC_OK) {
            callback.onRegistered(new StatusResult(statusCode, "Register to CPNs failed!"), appId, null, null);
            return;
        }

        // 从返回字符串中解析出token与timestamp
        String resStr = result.getString("response_body");
        try {
            // A body that is not JSON, or lacks token, session_key or timestamp, throws
            // JSONException and is reported as a failure that still carries code 200.
            JSONObject resjsonObject = new JSONObject(resStr);
            String token = resjsonObject.getString("token");
            KeyTimestamp keyTimestamp = new KeyTimestamp();
            keyTimestamp.key = resjsonObject.getString("session_key");
            keyTimestamp.timestamp = resjsonObject.getLong("timestamp");

            callback.onRegistered(new StatusResult(statusCode, "Register to CPNs succeed!"),
                    appId, token, keyTimestamp);
        } catch (JSONException e) {
            Logger.logError(PushClient.TAG, "JSONException:" + e.getMessage());
            e.printStackTrace();
            callback.onRegistered(new StatusResult(statusCode, "Register to CPNs failed!"), appId, null, null);
        }
    }
}
