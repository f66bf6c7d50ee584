/*
 * Stand-in for the vivo union SDK (vivo sign-in and billing service, not available here). Exit dialog result.
 */
package com.vivo.unionsdk.open;

public interface VivoExitCallback {
    void onExitConfirm();

    void onExitCancel();
}
