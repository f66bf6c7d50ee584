/*
 * Passed to onLogoutImpl; on success, OneSDKChannelBase clears the stored OneSDK account before
 * telling the game.
 */
package com.brimemex.onesdk.onesdkcore.framework;

/**
 * 渠道登出结果
 */
public interface IChannelLogout {
    void onChannelLogoutSucceed();
}
