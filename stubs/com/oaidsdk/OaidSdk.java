/*
 * Stand-in for the MIIT OAID provider SDK that MiitAdvertiseId reaches by reflection (the real SDK
 * asks the device's id service). It answers a random id made once per app install and kept in its
 * own SharedPreferences.
 */
package com.oaidsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class OaidSdk {

    private OaidSdk() {
    }

    public static synchronized String getOAID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("oaid_sdk", Context.MODE_PRIVATE);
        String oaid = prefs.getString("oaid", null);
        if (oaid == null) {
            oaid = UUID.randomUUID().toString();
            prefs.edit().putString("oaid", oaid).apply();
        }
        return oaid;
    }
}
