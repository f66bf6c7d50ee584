/*
 * Stand-in for the vivo union SDK (vivo sign-in and billing service, not available here). Constants.
 */
package com.vivo.unionsdk.open;

public class VivoConstants {
    public static class JumpType {
        public static final int SECRETARY = 1;
    }
}
