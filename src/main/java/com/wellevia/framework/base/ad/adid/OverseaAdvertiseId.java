/*
 * Advertising id outside mainland China: binds the Play services advertising id service and reads
 * the id with its getId transaction.
 */
package com.wellevia.framework.base.ad.adid;

import com.wellevia.framework.base.ad.oaidmanufecture.BinderAdvertiseId;

public class OverseaAdvertiseId extends BinderAdvertiseId {

    public OverseaAdvertiseId() {
        super("AdId", "com.google.android.gms",
                "com.google.android.gms.ads.identifier.service.START",
                "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }
}
