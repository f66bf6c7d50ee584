/*
 * Stand-in for the vivo union SDK (vivo sign-in and billing service, not available here). Pay result.
 */
package com.vivo.unionsdk.open;

public interface VivoPayCallback {
    void onVivoPayResult(int resultCode, OrderResultInfo orderResultInfo);
}
