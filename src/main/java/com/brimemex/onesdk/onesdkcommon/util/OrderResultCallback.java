/*
 * Result of a channel's missed-order query: the vivo order list on success, or a code and message
 * on failure.
 */
package com.brimemex.onesdk.onesdkcommon.util;

import com.vivo.unionsdk.open.OrderResultInfo;

import java.util.List;

/**
 * 渠道掉单查询的结果
 */
public interface OrderResultCallback {
    void onOrderResultQuestSuccess(List<OrderResultInfo> orderResultInfoList);

    void onOrderResultQuestFailed(int code, String msg);
}
