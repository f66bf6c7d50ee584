/*
 * Provider for Quebec devices: the vendor's id service, bound and read by BinderAdvertiseId.
 */
package com.wellevia.framework.base.ad.oaidmanufecture.impl;

import com.wellevia.framework.base.ad.oaidmanufecture.BinderAdvertiseId;

public class QuebecAdvertiseId extends BinderAdvertiseId {

    public QuebecAdvertiseId() {
        super("Quebec");
    }
}
