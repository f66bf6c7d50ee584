/*
 * Request body for a supplementary payment notice. It carries the RequestCommon fields plus the
 * order id, user id, extra JSON, version and timestamp. It also holds the channel's own order id
 * and user id, the order amount and the channel version. Every added field is marked @Expose for
 * Gson. channelVersion is the only field whose accessors replace null with "".
 */
package com.brimemex.onesdk.onesdkcommon.util;

import com.brimemex.google.gson.annotations.Expose;
import com.brimemex.onesdk.onesdkcore.bean.RequestCommon;

public class SuppNoticeBean extends RequestCommon {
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
     * 渠道订单号
     */
    @Expose
    private String channelOrderId;
    /**
     * 渠道用户id
     */
    @Expose
    private String channelUid;
    /**
     * 订单金额
     */
    @Expose
    private String orderAmount;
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

    public String getChannelOrderId() {
        return channelOrderId;
    }
    public void setChannelOrderId(String channelOrderId) {
        this.channelOrderId = channelOrderId;
    }
    public String getChannelUid() {
        return channelUid;
    }
    public void setChannelUid(String channelUid) {
        this.channelUid = channelUid;
    }
    public String getOrderAmount() {
        return orderAmount;
    }
    /**
     * The amount is kept as the string the caller supplies and is not parsed or converted here.
     */
    public void setOrderAmount(String orderAmount) {
        this.orderAmount = orderAmount;
    }
    public void setChannelVersion(String channelVersion) {
        // Null becomes "" when stored, and the getter also returns "" for a field that was never
        // set.
        this.channelVersion = channelVersion==null?"":channelVersion;
    }
    public String getChannelVersion() {
        return this.channelVersion==null?"":this.channelVersion;
    }
}
