/*
 * Result of loginOneSDK: success carries the server's extraOne JSON, and failure carries a code
 * and a JSON string holding retcode and msg.
 */
package com.brimemex.onesdk.onesdkcore.framework;

/**
 * OneSDK 服务器登录结果
 */
public interface IOneSDKChannelLogin {
    void onOneSDKChannelLoginSucceed(String extraOne);

    void onOneSDKChannelLoginFailed(int errorCode, String msg);
}
