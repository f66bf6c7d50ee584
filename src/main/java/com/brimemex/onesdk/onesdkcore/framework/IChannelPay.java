/*
 * Passed to onPayImpl; OneSDKChannelBase adds the server order id to the success, cancel and
 * unknown results before they reach the game.
 */
package com.brimemex.onesdk.onesdkcore.framework;

/**
 * 渠道支付结果
 */
public interface IChannelPay {
    void onCommonChannelPaySucceed();

    void onCommonChannelPayFail(int code, String msg);

    void onCommonChannelPayCancelled();

    void onCommonChannelPayUnknow(String msg);
}
