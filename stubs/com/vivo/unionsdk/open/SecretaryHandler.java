/*
 * Stand-in for the vivo union SDK (vivo sign-in and billing service, not available here). Secretary (message) state.
 */
package com.vivo.unionsdk.open;

public interface SecretaryHandler {
    void onSecretaryEnable(boolean enable, int errorCode);

    void onMessageCountChanged(int count);
}
