/*
 * Chainable key-value parameters for onesdkCommonCallFunction; put replaces the value of a
 * repeated key.
 */
package com.brimemex.onesdk.onesdkcore.openonesdk;

import java.util.HashMap;
import java.util.Map;

/**
 * 通用功能的参数
 */
public class OneSDKParam {

    private final Map<String, String> mParams = new HashMap<>();

    public OneSDKParam put(String key, String value) {
        mParams.put(key, value);
        return this;
    }
}
