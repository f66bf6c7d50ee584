/*
 * Provider for Mike devices: the vendor's id service, bound and read by BinderAdvertiseId.
 */
package com.wellevia.framework.base.ad.oaidmanufecture.impl;

import com.wellevia.framework.base.ad.oaidmanufecture.BinderAdvertiseId;

public class MikeAdvertiseId extends BinderAdvertiseId {

    public MikeAdvertiseId() {
        super("Mike");
    }
}
