/*
 * OAID from the MIIT OAID provider SDK, which the app may or may not bundle: the SDK is reached by
 * reflection, and isAvailable tells whether its class is on the class path.
 */
package com.wellevia.framework.base.ad.oaidmiit;

import com.wellevia.framework.base.ad.AbstractAdvertiseId;

import android.content.Context;

import java.lang.reflect.Method;

public class MiitAdvertiseId extends AbstractAdvertiseId {

    private static final String SDK_CLASS = "com.oaidsdk.OaidSdk";
    private static final String GET_OAID_METHOD = "getOAID";

    public static boolean isAvailable() {
        try {
            Class.forName(SDK_CLASS);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    @Override
    public String getName() {
        return "MiitSDK";
    }

    /**
     * Exceptions, including a missing SDK class, reach AbstractAdvertiseId and become failures.
     */
    @Override
    protected void fetch() throws Exception {
        Method getOaid = Class.forName(SDK_CLASS).getMethod(GET_OAID_METHOD, Context.class);
        deliverResult((String) getOaid.invoke(null, context));
    }
}
