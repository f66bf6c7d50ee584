/*
 * Stand-in for the vivo union SDK (vivo sign-in and billing service, not available here). Account results.
 */
package com.vivo.unionsdk.open;

public interface VivoAccountCallback {
    void onVivoAccountLogin(String userName, String openid, String authtoken);

    void onVivoAccountLogout(int code);

    void onVivoAccountLoginCancel();
}
