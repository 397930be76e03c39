package com.netease.npnssdk.push;

/**
 * 通信链路错误通知回调接口
 *
 */
public interface OnConnectionErrorListener {
    /**
     * 当连接断开时被调用
     */
    public void onError(int code);
}
