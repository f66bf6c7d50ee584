/*
 * Static helpers that trim and validate advertise ids and store a successful result under the
 * cache entry chosen by access type.
 */
package com.wellevia.framework.base.ad;

import android.content.Context;

import com.wellevia.framework.base.IdValidator;
import com.wellevia.framework.base.utils.CacheUtils;

final class AdvertiseIdHelper {

    private AdvertiseIdHelper() {
    }

    /**
     * Null, empty and whitespace-only values all become null; other values are returned trimmed.
     */
    static String normalize(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    static boolean isValid(String value) {
        String normalized = normalize(value);
        return normalized != null && !IdValidator.isInvalid(normalized);
    }

    static void saveAdvertiseId(Context context, BaseframeworkAccessType type,
            AdvertiseIdListener.AdvertiseIdResult result) {
        if (context == null || result == null || !result.isSuccess()) {
            return;
        }
        String value = normalize(result.getAdvertiseID());
        if (!isValid(value)) {
            return;
        }
        // APP and MAIN_LAND store the value as the MIIT OAID and OVERSEA stores it as the ADID;
        // any other type, null included, stores nothing.
        if (BaseframeworkAccessType.APP.equals(type)
                || BaseframeworkAccessType.MAIN_LAND.equals(type)) {
            CacheUtils.setMiitOAID(context, value);
        } else if (BaseframeworkAccessType.OVERSEA.equals(type)) {
            CacheUtils.setAdid(context, value);
        }
    }
}
