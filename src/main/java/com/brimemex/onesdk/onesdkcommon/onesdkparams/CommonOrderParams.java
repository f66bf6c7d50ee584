/*
 * Order request body: BaseOrderParams builds the common fields from the game's OneSDKOrderParams,
 * and channel code fills in the product and role fields through the setters, for example in an
 * onPayInit implementation. Fields are written by @Expose, and Gson leaves out any field still
 * null.
 */
package com.brimemex.onesdk.onesdkcommon.onesdkparams;

import com.brimemex.google.gson.annotations.Expose;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKOrderParams;
import com.brimemex.onesdk.onesdkcore.param.BaseOrderParams;

/**
 * 下单参数：公共字段加上渠道支付所需的商品与角色信息
 */
public class CommonOrderParams extends BaseOrderParams {

	/**
	 * Every value here is a String, including level, vip and balance, so the server receives them
	 * as JSON strings and not as numbers.
	 */
	@Expose
	private String productName;
	@Expose
	private String productDesc;
	@Expose
	private String extuid;
	@Expose
	private String level;
	@Expose
	private String vip;
	@Expose
	private String balance;
	@Expose
	private String party;
	@Expose
	private String roleId;
	@Expose
	private String roleName;
	@Expose
	private String serverName;
	@Expose
	private String extInfo;

	public CommonOrderParams(OneSDKOrderParams oneSDKOrderParams) {
		super(oneSDKOrderParams);
	}

	public void setProductName(String productName) { this.productName = productName; }
	public void setProductDesc(String productDesc) { this.productDesc = productDesc; }
	public void setExtuid(String extuid) { this.extuid = extuid; }
	public void setLevel(String level) { this.level = level; }
	public void setVip(String vip) { this.vip = vip; }
	public void setBalance(String balance) { this.balance = balance; }
	public void setParty(String party) { this.party = party; }
	public void setRoleId(String roleId) { this.roleId = roleId; }
	public void setRoleName(String roleName) { this.roleName = roleName; }
	public void setServerName(String serverName) { this.serverName = serverName; }
	public void setExtInfo(String extInfo) { this.extInfo = extInfo; }
}
