/*
 * Server response parsed by NetRequest; ServerTask in OneSDKChannelBase passes code, msg and
 * extraOne to onResult. A response without a code field parses as 0, which callers read as
 * success.
 */
package com.brimemex.onesdk.onesdkcore.bean;

import com.brimemex.google.gson.annotations.Expose;

/**
 * OneSDK 服务器的应答：code 为 0 表示成功，extraOne 为业务数据（JSON 字符串）
 */
public class ResponseOrder {

	@Expose
	private int code;

	@Expose
	private String msg;

	@Expose
	private String extraOne;

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getExtraOne() {
		return extraOne;
	}
}
