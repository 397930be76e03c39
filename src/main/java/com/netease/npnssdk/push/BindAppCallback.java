package com.netease.npnssdk.push;

import com.netease.npnssdk.core.StatusResult;

/**
 * 绑定APP回调接口
 *
 */
public interface BindAppCallback {
    /**
     * 通知APP与手机端ID绑定结果
     */
    public void onResult(StatusResult result, String deviceId);
}
