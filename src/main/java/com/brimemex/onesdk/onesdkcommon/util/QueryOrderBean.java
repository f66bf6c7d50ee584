/*
 * Request body for querying an order's result. It carries the RequestCommon fields plus order id,
 * user id, extra JSON, version, timestamp and channel version. Each added field is marked @Expose,
 * so a Gson serializer that honours that annotation includes it.
 */
package com.brimemex.onesdk.onesdkcommon.util;

import com.brimemex.google.gson.annotations.Expose;
import com.brimemex.onesdk.onesdkcore.bean.RequestCommon;

public class QueryOrderBean extends RequestCommon {
	/**
	 * 订单号
	 */
	@Expose
	private String orderId;
	/**
	 * 用户自定义数据
	 */
	@Expose
	private String extraJson = "";
	/**
	 * sdk版本号
	 */
	@Expose
	private String version;
	
	/**
	 * 时间戳
	 */
	@Expose
	private String t;

	/**
     * 渠道版本号
     */
    @Expose
    private String channelVersion;

	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	/**
	 * 用户id
	 */
	@Expose
	private String uid;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getExtraJson() {
		return extraJson;
	}
	public void setExtraJson(String extraJson) {
		this.extraJson = extraJson;
	}

	public String getVersion() {
	    return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getT() {
		return t;
	}
	public void setT(String t) {
		this.t = t;
	}
	
	public void setChannelVersion(String channelVersion) {
        // Null is stored as "", and the getter also maps null to "", so callers read "" even when
        // the field was never set.
        this.channelVersion = channelVersion==null?"":channelVersion;
    }
    public String getChannelVersion() {
        return this.channelVersion==null?"":this.channelVersion;
    }
}
