/*
 * Device ids sent with requests. getDeviceUUID is a random UUID made once and stored;
 * getDfgaUdid is derived from the system's ANDROID_ID (the device UUID when there is none) and
 * stored; getMiitOAID answers from memory or the cache and otherwise queues a MAIN_LAND query,
 * whose result fills the cache for the next call, and returns an empty string meanwhile.
 */
package com.wellevia.framework.base.device;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.wellevia.framework.base.ad.AdvertiseIdAggregator;
import com.wellevia.framework.base.ad.AdvertiseIdValidator;
import com.wellevia.framework.base.ad.DeviceConstants;
import com.wellevia.framework.base.utils.CacheUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class DeviceUtils {

    private static DeviceConstants requests;

    private DeviceUtils() {
    }

    public static synchronized String getDeviceUUID(Context context) {
        String uuid = CacheUtils.getString(context, DeviceConstants.KEY_UUID);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            CacheUtils.putString(context, DeviceConstants.KEY_UUID, uuid);
        }
        return uuid;
    }

    public static synchronized String getDfgaUdid(Context context) {
        String udid = CacheUtils.getString(context, DeviceConstants.KEY_UUID_NEW);
        if (TextUtils.isEmpty(udid)) {
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            udid = TextUtils.isEmpty(androidId) ? getDeviceUUID(context)
                    : UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
            CacheUtils.putString(context, DeviceConstants.KEY_UUID_NEW, udid);
        }
        return udid;
    }

    public static String getMiitOAID(final Context context) {
        String cached = DeviceConstants.cachedValue;
        if (AdvertiseIdValidator.isValid(cached)) {
            return cached;
        }
        cached = CacheUtils.getMiitOAID(context);
        if (AdvertiseIdValidator.isValid(cached)) {
            DeviceConstants.cachedValue = cached;
            return cached;
        }
        synchronized (DeviceUtils.class) {
            if (requests == null) {
                requests = new DeviceConstants(context.getApplicationContext(), getDeviceUUID(context));
            }
        }
        requests.request(new AdvertiseIdAggregator() {
            @Override
            public void onResult(AdvertiseIdAggregator.QueryResult result) {
                if (result.result != null && result.result.isSuccess()
                        && AdvertiseIdValidator.isValid(result.result.getAdvertiseID())) {
                    DeviceConstants.cachedValue = result.result.getAdvertiseID().trim();
                }
            }
        });
        return "";
    }
}
