/*
 * Fields that every OneSDK server request body carries: app id, channel id, platform id and a
 * device map. Only @Expose fields are sent. Ids that are never set go out as 0, and strings that
 * are never set are left out by Gson.
 */
package com.brimemex.onesdk.onesdkcore.bean;

import com.brimemex.google.gson.annotations.Expose;

import java.util.Map;

/**
 * 所有 OneSDK 服务器请求的公共字段
 */
public class RequestCommon {

	@Expose
	private String appId;

	@Expose
	private int channelId;

	@Expose
	private int platformId;

	@Expose
	private Map<String, String> device;

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public void setPlatformId(int platformId) {
		this.platformId = platformId;
	}

	public void setDevice(Map<String, String> device) {
		this.device = device;
	}
}
