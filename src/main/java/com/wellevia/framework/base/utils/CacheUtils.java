/*
 * Persists device ids in the framework's SharedPreferences (file DeviceConstants.KEY_DEVICE).
 * The OAID source is also kept in memory, because the factory reads it without a context; it is
 * loaded from the preferences the first time any context reaches this class.
 */
package com.wellevia.framework.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellevia.framework.base.ad.DeviceConstants;
import com.wellevia.framework.base.device.OAIDSourceType;

public final class CacheUtils {

    private static volatile OAIDSourceType oaidSource;
    private static volatile boolean sourceLoaded;

    private CacheUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(DeviceConstants.KEY_DEVICE, Context.MODE_PRIVATE);
        if (!sourceLoaded) {
            String name = prefs.getString(DeviceConstants.KEY_SDK_TYPE, null);
            if (oaidSource == null && name != null) {
                oaidSource = OAIDSourceType.valueOf(name);
            }
            sourceLoaded = true;
        }
        return prefs;
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getMiitOAID(Context context) {
        return getString(context, DeviceConstants.KEY_MIIT_OAID);
    }

    public static void setMiitOAID(Context context, String value) {
        putString(context, DeviceConstants.KEY_MIIT_OAID, value);
    }

    public static void setAdid(Context context, String value) {
        putString(context, DeviceConstants.KEY_ADID, value);
    }

    /** Null until a provider has given a valid id (in this process or a stored earlier one). */
    public static OAIDSourceType getOAIDSource() {
        return oaidSource;
    }

    public static void setOAIDSource(Context context, OAIDSourceType source) {
        oaidSource = source;
        if (context != null) {
            putString(context, DeviceConstants.KEY_SDK_TYPE, source.name());
        }
    }
}
