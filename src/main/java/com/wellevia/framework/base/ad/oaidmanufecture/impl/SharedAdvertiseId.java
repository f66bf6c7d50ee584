/*
 * Provider for the vendors whose devices share one id service protocol; each factory names the
 * vendor whose service is bound.
 */
package com.wellevia.framework.base.ad.oaidmanufecture.impl;

import com.wellevia.framework.base.ad.oaidmanufecture.BinderAdvertiseId;

public class SharedAdvertiseId extends BinderAdvertiseId {

    private SharedAdvertiseId(String name) {
        super(name);
    }

    public static SharedAdvertiseId forAlphaDevice() {
        return new SharedAdvertiseId("Alpha");
    }

    public static SharedAdvertiseId forCharlieDevice() {
        return new SharedAdvertiseId("Charlie");
    }
}
