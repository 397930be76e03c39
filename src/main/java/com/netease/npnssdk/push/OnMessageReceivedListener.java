package com.netease.npnssdk.push;

import com.netease.npnssdk.core.DataFrame;

/**
 * 推送消息达到回调接口
 *
 */
public interface OnMessageReceivedListener {
    /**
     * 当消息到达时，由上层应用完成消息分发
     */
    public void onMessageReceived(DataFrame data);
}
