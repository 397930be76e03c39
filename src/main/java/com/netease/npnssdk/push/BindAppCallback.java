package com.netease.npnssdk.push;

/**
 * 绑定APP回调接口
 *
 */
public interface BindAppCallback {
    /**
     * 通知APP与手机端ID绑定结果
     */
    public void onResult(com.netease.npnssdk.core.StatusResult result, String fingerprint);
}
