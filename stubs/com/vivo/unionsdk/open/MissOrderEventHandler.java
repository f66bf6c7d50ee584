/*
 * Stand-in for the vivo union SDK (vivo sign-in and billing service, not available here). Receives orders paid but not yet reported complete.
 */
package com.vivo.unionsdk.open;

import java.util.List;

public interface MissOrderEventHandler {
    void process(List<OrderResultInfo> orderResultInfos);
}
