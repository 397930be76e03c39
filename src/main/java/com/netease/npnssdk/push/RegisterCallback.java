package com.netease.npnssdk.push;

import com.netease.npnssdk.core.KeyTimestamp;
import com.netease.npnssdk.core.StatusResult;

/**
 * 消息推送注册回调接口
 *
 */
public interface RegisterCallback {
    /**
     * 服务器提供注册结果
     */
    public void onRegistered(StatusResult result, String appId, String token,
                             KeyTimestamp timestamp);
}
