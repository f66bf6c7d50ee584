/*
 * Chainable holder for the role data the game reports through onesdkSubmitUserInfo, plus extra
 * fields kept per channel. setExtendedField groups key-value pairs by channel id and creates each
 * inner map on first use. toString prints every field, including the nested map.
 */
package com.brimemex.onesdk.onesdkcore.openonesdk;

/**
 * 游戏上报的角色信息
 */
public class OneSDKUserInfo {

    private String roleId;
    private String roleName;
    private String lv;
    /**
     * Unlike the other role fields, the zone id is an int, so an unset id reads as 0.
     */
    private int zoneId;
    private String zoneName;
    private String vip;
    private String partyName;
    private String balance;
    private String roleCreateTime;
    /** 按渠道 id 存放的扩展字段 */
    private final java.util.Map<Integer, java.util.Map<String, String>> extendedFields = new java.util.HashMap<>();

    public String getRoleId() { return roleId; }
    public OneSDKUserInfo setRoleId(String roleId) { this.roleId = roleId; return this; }
    public String getRoleName() { return roleName; }
    public OneSDKUserInfo setRoleName(String roleName) { this.roleName = roleName; return this; }
    public String getLv() { return lv; }
    public OneSDKUserInfo setLv(String lv) { this.lv = lv; return this; }
    public int getZoneId() { return zoneId; }
    public OneSDKUserInfo setZoneId(int zoneId) { this.zoneId = zoneId; return this; }
    public String getZoneName() { return zoneName; }
    public OneSDKUserInfo setZoneName(String zoneName) { this.zoneName = zoneName; return this; }
    public String getVip() { return vip; }
    public OneSDKUserInfo setVip(String vip) { this.vip = vip; return this; }
    public OneSDKUserInfo setPartyName(String partyName) { this.partyName = partyName; return this; }
    public OneSDKUserInfo setBalance(String balance) { this.balance = balance; return this; }
    public OneSDKUserInfo setRoleCreateTime(String roleCreateTime) { this.roleCreateTime = roleCreateTime; return this; }

    public OneSDKUserInfo setExtendedField(int channelId, String key, String value) {
        // The inner map is created lazily. A repeated key within the same channel overwrites the
        // earlier value, so a second "a" call leaves a single entry under that channel.
        java.util.Map<String, String> fields = extendedFields.get(channelId);
        if (fields == null) {
            fields = new java.util.HashMap<>();
            extendedFields.put(channelId, fields);
        }
        fields.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return "OneSDKUserInfo{roleId=" + roleId + ", roleName=" + roleName + ", lv=" + lv
                + ", zoneId=" + zoneId + ", zoneName=" + zoneName + ", vip=" + vip + ", partyName=" + partyName
                + ", balance=" + balance + ", roleCreateTime=" + roleCreateTime + ", extended=" + extendedFields + "}";
    }
}
