/*
 * Passed to onLoginImpl. Only a cancel and the two OneSDK server results reach the game; the
 * channel's own login success is only logged.
 */
package com.brimemex.onesdk.onesdkcore.framework;

/**
 * 渠道登录结果：先是渠道侧登录，再是 OneSDK 服务器登录
 */
public interface IChannelLogin {
    void onCommonChannelLoginSucceed();

    void onCommonChannelLoginCancelled();

    void onOneSDKLoginSucceed();

    void onOneSDKLoginFail(int code, String msg);
}
