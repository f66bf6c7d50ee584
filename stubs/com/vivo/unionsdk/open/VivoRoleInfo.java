/*
 * Stand-in for the vivo union SDK (vivo sign-in and billing service, not available here). Role report.
 */
package com.vivo.unionsdk.open;

public class VivoRoleInfo {
    private final String roleId, roleLevel, roleName, serviceAreaId, serviceAreaName;

    public VivoRoleInfo(String roleId, String roleLevel, String roleName, String serviceAreaId, String serviceAreaName) {
        this.roleId = roleId;
        this.roleLevel = roleLevel;
        this.roleName = roleName;
        this.serviceAreaId = serviceAreaId;
        this.serviceAreaName = serviceAreaName;
    }

    @Override
    public String toString() {
        return roleId + "|" + roleLevel + "|" + roleName + "|" + serviceAreaId + "|" + serviceAreaName;
    }
}
