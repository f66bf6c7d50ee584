/*
 * Login body sent to the OneSDK server after the channel's own login: the channel account's uid
 * and token plus a version, on top of RequestCommon's fields. Only @Expose fields reach the JSON,
 * because NetRequest's Gson skips all others.
 */
package com.brimemex.onesdk.onesdkcommon.onesdkparams;

import com.brimemex.google.gson.annotations.Expose;
import com.brimemex.onesdk.onesdkcore.bean.RequestCommon;

/**
 * 渠道登录后交给 OneSDK 服务器校验的参数
 */
public class CommonLoginParams extends RequestCommon {

	@Expose
	private String channelUid;

	@Expose
	private String channelToken;

	@Expose
	private String version;

	public void setChannelUid(String channelUid) {
		this.channelUid = channelUid;
	}

	public void setChannelToken(String channelToken) {
		this.channelToken = channelToken;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
