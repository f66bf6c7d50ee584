/*
 * Stand-in for the vivo union SDK (vivo sign-in and billing service, not available here). Real-name query result.
 */
package com.vivo.unionsdk.open;

public interface VivoRealNameInfoCallback {
    void onGetRealNameInfoSucc(boolean isRealName, int age);

    void onGetRealNameInfoFailed();
}
