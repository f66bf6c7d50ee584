/*
 * Result callback for onesdkCommonCallFunction; before init it receives CODE_NOT_INIT.
 */
package com.brimemex.onesdk.onesdkcore.openonesdk;

/**
 * 通用功能的结果回调
 */
public interface IOneSDKListener {
    void onOneSDKListenerCallBack(int code, String msg);
}
