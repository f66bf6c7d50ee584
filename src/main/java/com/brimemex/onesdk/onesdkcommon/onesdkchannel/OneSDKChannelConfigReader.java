/*
 * Reads the vivo appId from the manifest meta-data key VIVO_APP_ID, using the same lookup that
 * ConfigReader uses for the OneSDK appId. A missing key gives an empty string.
 */
package com.brimemex.onesdk.onesdkcommon.onesdkchannel;

import android.content.Context;

import com.brimemex.onesdk.onesdkcore.config.ConfigReader;

/**
 * 渠道配置：在 OneSDK 配置之外读取渠道（vivo）的 appId
 */
public class OneSDKChannelConfigReader extends ConfigReader {

    public static final String KEY_CHANNEL_APP_ID = "VIVO_APP_ID";

    public OneSDKChannelConfigReader(Context context) {
        super(context);
    }

    public String getChannelAppId() {
        return getString(KEY_CHANNEL_APP_ID, "");
    }
}
