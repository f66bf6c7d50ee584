/*
 * Request body for placing an order. The constructor copies productId, price and serverId from the
 * game's OneSDKOrderParams and stamps t with the current time in milliseconds. The channel then
 * fills uid and version through the setters.
 */
package com.brimemex.onesdk.onesdkcore.param;

import com.brimemex.google.gson.annotations.Expose;
import com.brimemex.onesdk.onesdkcore.bean.RequestCommon;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKOrderParams;

/**
 * 下单请求的公共字段，渠道在 onPayInit 中补充自己的字段
 */
public class BaseOrderParams extends RequestCommon {

    @Expose
    private String uid;
    @Expose
    private String productId;
    @Expose
    private int price;
    @Expose
    private String serverId;
    @Expose
    private String version;
    @Expose
    private String t;

    public BaseOrderParams(OneSDKOrderParams oneSDKOrderParams) {
        this.productId = oneSDKOrderParams.getProductId();
        this.price = oneSDKOrderParams.getPrice();
        this.serverId = oneSDKOrderParams.getServerId();
        // Set once at construction, so building the params object fixes the timestamp.
        this.t = String.valueOf(System.currentTimeMillis());
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
