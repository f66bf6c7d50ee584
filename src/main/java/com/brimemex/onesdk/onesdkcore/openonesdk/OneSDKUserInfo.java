package com.brimemex.onesdk.onesdkcore.openonesdk;

/**
 * 游戏上报的角色信息
 */
public class OneSDKUserInfo {

    private String roleId;
    private String roleName;
    private String lv;
    private int zoneId;
    private String zoneName;
    private String vip;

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

    @Override
    public String toString() {
        return "OneSDKUserInfo{roleId=" + roleId + ", roleName=" + roleName + ", lv=" + lv
                + ", zoneId=" + zoneId + ", zoneName=" + zoneName + ", vip=" + vip + "}";
    }
}
