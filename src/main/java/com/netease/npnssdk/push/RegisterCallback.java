package com.netease.npnssdk.push;

/**
 * 消息推送注册回调接口
 *
 */
public interface RegisterCallback {
    /**
     * 服务器提供注册结果
     */
    public void onRegistered(com.netease.npnssdk.core.StatusResult result, String appId, String token,
                             com.netease.npnssdk.core.KeyTimestamp timestamp);
}
