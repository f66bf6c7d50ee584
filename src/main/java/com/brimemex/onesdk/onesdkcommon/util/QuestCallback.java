/*
 * Result of a request that returns no data: success, or failure with a code and message.
 */
package com.brimemex.onesdk.onesdkcommon.util;

/**
 * 订单查询/补单请求的结果
 */
public interface QuestCallback {
    void onQuestSuccess();

    void onQuestFailed(int code, String msg);
}
