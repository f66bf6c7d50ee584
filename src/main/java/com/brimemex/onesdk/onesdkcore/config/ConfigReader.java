/*
 * Reads values from the application's manifest meta-data, and subclasses add their own keys, such
 * as a channel's appId. Each lookup asks PackageManager again. Any non-null value is turned into
 * text, and a missing key or missing meta-data gives the default.
 */
package com.brimemex.onesdk.onesdkcore.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 读取应用清单中 application 的 meta-data 配置
 */
public abstract class ConfigReader {

    /** OneSDK 分配给游戏的 appId */
    public static final String KEY_APP_ID = "ONESDK_APP_ID";

    protected final Context mContext;

    public ConfigReader(Context context) {
        // Keeps the application context, so a reader that is held for a long time does not keep an
        // Activity alive.
        mContext = context.getApplicationContext();
    }

    public String getString(String key, String defValue) {
        try {
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(
                    mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.get(key) != null) {
                // String.valueOf turns non-string meta-data into text; for example, an integer
                // value 105 comes back as "105".
                return String.valueOf(metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return defValue;
    }

    public String getAppId() {
        return getString(KEY_APP_ID, "");
    }
}
