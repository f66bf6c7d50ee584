/*
 * Chainable bean for the payment parameters the game passes to onesdkPay, which hands the object
 * to the channel after the init check. Every setter returns this, so an order can be built in one
 * expression. BaseOrderParams copies productId, price and serverId from it when a request body is
 * built.
 */
package com.brimemex.onesdk.onesdkcore.openonesdk;

/**
 * 游戏传入的支付参数，价格单位为分
 */
public class OneSDKOrderParams {

    /**
     * Product id as the game defines it; BaseOrderParams copies it unchanged.
     */
    private String productId;
    private String productName;
    private String productDesc;
    /**
     * Price is an int in fen; for example, 6 yuan is 600. BaseOrderParams copies it as is, with no
     * conversion.
     */
    private int price;
    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;
    /**
     * Level, VIP level and balance are strings, so the game formats them itself before passing
     * them in.
     */
    private String lv;
    private String vip;
    private String balance;
    private String partyName;
    private String ext;

    public String getProductId() { return productId; }
    public OneSDKOrderParams setProductId(String productId) { this.productId = productId; return this; }
    public String getProductName() { return productName; }
    public OneSDKOrderParams setProductName(String productName) { this.productName = productName; return this; }
    public String getProductDesc() { return productDesc; }
    public OneSDKOrderParams setProductDesc(String productDesc) { this.productDesc = productDesc; return this; }
    public int getPrice() { return price; }
    public OneSDKOrderParams setPrice(int price) { this.price = price; return this; }
    public String getRoleId() { return roleId; }
    public OneSDKOrderParams setRoleId(String roleId) { this.roleId = roleId; return this; }
    public String getRoleName() { return roleName; }
    public OneSDKOrderParams setRoleName(String roleName) { this.roleName = roleName; return this; }
    public String getServerId() { return serverId; }
    public OneSDKOrderParams setServerId(String serverId) { this.serverId = serverId; return this; }
    public String getServerName() { return serverName; }
    public OneSDKOrderParams setServerName(String serverName) { this.serverName = serverName; return this; }
    public String getLv() { return lv; }
    public OneSDKOrderParams setLv(String lv) { this.lv = lv; return this; }
    public String getVip() { return vip; }
    public OneSDKOrderParams setVip(String vip) { this.vip = vip; return this; }
    public String getBalance() { return balance; }
    public OneSDKOrderParams setBalance(String balance) { this.balance = balance; return this; }
    public String getPartyName() { return partyName; }
    public OneSDKOrderParams setPartyName(String partyName) { this.partyName = partyName; return this; }
    public String getExt() { return ext; }
    public OneSDKOrderParams setExt(String ext) { this.ext = ext; return this; }
}
