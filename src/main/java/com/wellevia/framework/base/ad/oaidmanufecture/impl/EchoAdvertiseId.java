/*
 * Provider for Echo devices: the vendor's id service, bound and read by BinderAdvertiseId.
 */
package com.wellevia.framework.base.ad.oaidmanufecture.impl;

import com.wellevia.framework.base.ad.oaidmanufecture.BinderAdvertiseId;

public class EchoAdvertiseId extends BinderAdvertiseId {

    public EchoAdvertiseId() {
        super("Echo");
    }
}
