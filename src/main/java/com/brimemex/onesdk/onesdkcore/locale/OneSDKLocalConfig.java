/*
 * Defines the region modes; MAINLAND is the only value.
 */
package com.brimemex.onesdk.onesdkcore.locale;

/**
 * OneSDK 地区配置
 */
public class OneSDKLocalConfig {

    public enum LocaleMode {
        MAINLAND
    }
}
