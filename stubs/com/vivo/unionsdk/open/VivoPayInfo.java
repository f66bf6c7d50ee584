/*
 * Stand-in for the vivo union SDK (vivo sign-in and billing service, not available here). Pay request.
 */
package com.vivo.unionsdk.open;

/**
 * Holds a pay request's fields, set only through Builder; build returns the builder's one
 * instance, so setters called after build still change it. Only order number, amount and extUid
 * have getters.
 */
public class VivoPayInfo {
    private String appId, cpOrderNo, productName, productDesc, orderAmount, vivoSignature, extUid,
            notifyUrl, roleLevel, vipLevel, balance, party, roleId, roleName, serverName, extInfo;

    public String getCpOrderNo() { return cpOrderNo; }
    public String getOrderAmount() { return orderAmount; }
    public String getExtUid() { return extUid; }

    @Override
    public String toString() {
        return "VivoPayInfo{appId=" + appId + ", cpOrderNo=" + cpOrderNo + ", amount=" + orderAmount + ", extUid=" + extUid + "}";
    }

    public static class Builder {
        private final VivoPayInfo i = new VivoPayInfo();
        public Builder setAppId(String v) { i.appId = v; return this; }
        public Builder setCpOrderNo(String v) { i.cpOrderNo = v; return this; }
        public Builder setProductName(String v) { i.productName = v; return this; }
        public Builder setProductDesc(String v) { i.productDesc = v; return this; }
        public Builder setOrderAmount(String v) { i.orderAmount = v; return this; }
        public Builder setVivoSignature(String v) { i.vivoSignature = v; return this; }
        public Builder setExtUid(String v) { i.extUid = v; return this; }
        public Builder setNotifyUrl(String v) { i.notifyUrl = v; return this; }
        public Builder setRoleLevel(String v) { i.roleLevel = v; return this; }
        public Builder setVipLevel(String v) { i.vipLevel = v; return this; }
        public Builder setBalance(String v) { i.balance = v; return this; }
        public Builder setParty(String v) { i.party = v; return this; }
        public Builder setRoleId(String v) { i.roleId = v; return this; }
        public Builder setRoleName(String v) { i.roleName = v; return this; }
        public Builder setServerName(String v) { i.serverName = v; return this; }
        public Builder setExtInfo(String v) { i.extInfo = v; return this; }
        public VivoPayInfo build() { return i; }
    }
}
