/*
 * Provider for devices that no detector recognises: there is no vendor service to ask, so it
 * answers a failure at once.
 */
package com.wellevia.framework.base.ad.oaidmanufecture.impl;

import com.wellevia.framework.base.ad.AbstractAdvertiseId;

public class FallbackAdvertiseId extends AbstractAdvertiseId {

    @Override
    public String getName() {
        return "Fallback";
    }

    @Override
    protected void fetch() {
        deliverFailure("device not support");
    }
}
