/*
 * Sends the SDK's internal events to the server whose host OneSDKDevFacade reports, one request
 * per event, through a single process-wide instance. init stores the activity, and until it has
 * been called logEvent only writes the event to the debug log and sends nothing. Each event
 * becomes an EventBean holding the name, the current account's user id and a copy of the
 * parameters. A BaseTask posts that bean to PATH_EVENT, and its outcome is only logged.
 */
package com.brimemex.onesdk.analytics;

import android.app.Activity;

import com.brimemex.android.volley.VolleyError;
import com.brimemex.google.gson.annotations.Expose;
import com.brimemex.onesdk.onesdkcommon.util.BaseTask;
import com.brimemex.onesdk.onesdkcore.bean.RequestCommon;
import com.brimemex.onesdk.onesdkcore.bean.ResponseOrder;
import com.brimemex.onesdk.onesdkcore.framework.OneSDKDevFacade;
import com.brimemex.onesdk.onesdkcore.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * OneSDK 内部打点：每个事件发往 OneSDK 服务器；init 之前的事件只记日志
 */
public class InnerAnalyticsAPI {

    private static final String TAG = "InnerAnalyticsAPI";
    public static final String PATH_EVENT = "/v2/analytics/event";

    private static final InnerAnalyticsAPI sInstance = new InnerAnalyticsAPI();

    /**
     * Null until init. It decides whether logEvent sends anything, and it is the context each
     * request task runs with.
     */
    private Activity mActivity;

    public static InnerAnalyticsAPI getInstance() {
        return sInstance;
    }

    public void init(Activity activity) {
        mActivity = activity;
    }

    public void logEvent(final String eventName, Map<String, String> params) {
        LogUtil.d(TAG, "logEvent: " + eventName + " " + params);
        // Events logged before init are not queued: they appear in the log and are dropped.
        if (mActivity == null) {
            return;
        }
        // The user id is read when the event is sent, so events sent before login carry whatever
        // id the account holds at that moment.
        final EventBean bean = new EventBean(eventName,
                OneSDKDevFacade.INSTANCE.getAccount().getUserId(), params);
        // The URL is the facade's host plus PATH_EVENT, and the reply is parsed as ResponseOrder.
        // Success, error and network failure are only logged, and nothing is retried.
        new BaseTask<ResponseOrder>(mActivity, OneSDKDevFacade.INSTANCE.getHost() + PATH_EVENT,
                ResponseOrder.class, null) {
            @Override
            public RequestCommon getRequest() {
                return bean;
            }

            @Override
            protected void onSucceed(ResponseOrder result) {
                LogUtil.d(TAG, eventName + " sent, code: " + result.getCode());
            }

            @Override
            protected void onError(VolleyError result) {
                LogUtil.e(TAG, eventName + " failed: " + result);
            }

            @Override
            protected void onNetworkError(String msg) {
                LogUtil.e(TAG, eventName + " failed: " + msg);
            }
        }.execute();
    }

    /**
     * Request body of one event, returned unchanged from getRequest.
     */
    static class EventBean extends RequestCommon {
        @Expose
        private final String event;
        @Expose
        private final String uid;
        @Expose
        private final Map<String, String> params;

        EventBean(String event, String uid, Map<String, String> params) {
            this.event = event;
            this.uid = uid;
            // Copies the caller's map, so later changes to it don't alter the event. A null map is
            // sent as an empty one.
            this.params = params == null ? new HashMap<String, String>() : new HashMap<>(params);
        }
    }
}
