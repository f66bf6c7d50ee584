/*
 * Passed to onInitImpl; the channel calls it when it is ready, and OneSDKChannelBase forwards it
 * to the game's init callback.
 */
package com.brimemex.onesdk.onesdkcore.framework;

/**
 * 渠道初始化结果
 */
public interface IChannelInit {
    void onChannelInitSucceed();
}
