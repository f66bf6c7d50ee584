/*
 * Provider for Oscar devices: the vendor's id service, bound and read by BinderAdvertiseId.
 */
package com.wellevia.framework.base.ad.oaidmanufecture.impl;

import com.wellevia.framework.base.ad.oaidmanufecture.BinderAdvertiseId;

public class OscarAdvertiseId extends BinderAdvertiseId {

    public OscarAdvertiseId() {
        super("Oscar");
    }
}
