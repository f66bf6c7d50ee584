/*
 * Holds string keys, a storage directory and file name, message codes, a flush delay and ABI names
 * as constants, plus inner types for queuing advertise id requests. RequestHandler adds each
 * enqueued PendingRequest to pendingRequests and schedules delivery and a flush only when none is
 * already queued, so a burst of requests shares one of each. QueryTask starts an advertise id
 * query and passes its result to onQueryResult.
 */
package com.wellevia.framework.base.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class DeviceConstants {
    public static final String KEY_DEVICE = "CORE_DEVICE";
    public static final String KEY_UUID = "CORE_DEVICE_UUID";
    public static final String KEY_UUID_NEW = "CORE_DEVICE_UUID_NEW";

    public static final String KEY_MIIT_OAID = "CORE_MIIT_OAID";
    public static final String KEY_MIIT_VAID = "CORE_MIIT_VAID";
    public static final String KEY_MIIT_AAID = "CORE_MIIT_AAID";

    public static final String KEY_MIIT_ERROR_CODE = "CORE_MIIT_ERROR_CODE";

    public static final String KEY_ADID = "CORE_ADID";

    public static final String DEVICE_DIR = "SDK/.DEVICE";
    public static final String DEVICE_FILE = ".device";

    public static final String KEY_SDK_TYPE = "SDK_TYPE";

    /**
     * Message codes dispatched by RequestHandler.handleMessage.
     */
    public static final int MSG_ENQUEUE = 0x1;
    public static final int MSG_FLUSH = 0x2;
    public static final int MSG_DELIVER = 0x3;
    public static final int FLUSH_DELAY_MS = 2000;

    public static final String TAG = "DeviceUtils";
    /**
     * Unlike the other fields it is neither final nor constant; it starts as the string "NULL".
     */
    public static String cachedValue = "NULL";

    public static final String[] ABI_NAMES = {
            "x86", "armeabi-v7a", "armeabi", "arm64-v8a"
    };

    final Context context;
    final String uuid;
    final Handler handler = new RequestHandler(Looper.getMainLooper());
    /**
     * Touched only on the main thread, by RequestHandler.
     */
    final List<PendingRequest> pendingRequests = new ArrayList<>();

    public DeviceConstants(Context context, String uuid) {
        this.context = context;
        this.uuid = uuid;
    }

    /**
     * Queues a request for the advertise id; it is answered by the next query result or, failing
     * that, by the flush after FLUSH_DELAY_MS.
     */
    public void request(AdvertiseIdAggregator callback) {
        handler.obtainMessage(MSG_ENQUEUE, new PendingRequest(callback, 0)).sendToTarget();
    }

    /**
     * Starts one query off the main thread; its result comes back as a MSG_DELIVER message.
     */
    void scheduleDeliver() {
        AdvertiseIdHandler.getInstance().getExecutor().execute(new QueryTask());
    }

    void scheduleFlush() {
        handler.sendEmptyMessageDelayed(MSG_FLUSH, FLUSH_DELAY_MS);
    }

    void onQueryResult(AdvertiseIdAggregator.QueryResult result) {
        handler.obtainMessage(MSG_DELIVER, result).sendToTarget();
    }

    /**
     * Answers the requests still waiting when the flush delay ends with a time-out failure.
     */
    void flushPending() {
        deliver(new AdvertiseIdAggregator.QueryResult(
                new AdvertiseIdListener.AdvertiseIdResult("", false, "", "Time out")));
    }

    /**
     * Hands the result to every queued request and empties the queue; a pending flush is dropped.
     */
    void deliver(AdvertiseIdAggregator.QueryResult result) {
        handler.removeMessages(MSG_FLUSH);
        List<PendingRequest> requests = new ArrayList<>(pendingRequests);
        pendingRequests.clear();
        for (PendingRequest request : requests) {
            if (request.callback != null) {
                request.callback.onResult(result);
            }
        }
    }

    /**
     * Runs a query for the surrounding context and uuid and forwards its result to onQueryResult.
     */
    class QueryTask implements Runnable {
        @Override
        public void run() {
            AdvertiseIdQuery.create(context, uuid).start(context, new AdvertiseIdAggregator() {
                @Override
                public void onResult(AdvertiseIdAggregator.QueryResult result) {
                    onQueryResult(result);
                }
            });
        }
    }

    class RequestHandler extends Handler {
        RequestHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Checking hasMessages first keeps repeated enqueues from queuing duplicate
                // deliver or flush messages.
                case MSG_ENQUEUE: {
                    pendingRequests.add((PendingRequest) msg.obj);
                    if (!handler.hasMessages(MSG_DELIVER))
                        scheduleDeliver();
                    if (!handler.hasMessages(MSG_FLUSH))
                        scheduleFlush();
                }
                break;
                case MSG_FLUSH: {
                    flushPending();
                }
                break;
                case MSG_DELIVER:
                // Message code 4 takes the same path as MSG_DELIVER.
                case 4: {
                    deliver((AdvertiseIdAggregator.QueryResult) msg.obj);
                }
                break;
            }
        }
    }

    /**
     * A queued request: the callback to answer and the attempt count it was queued with.
     */
    static class PendingRequest {
        protected AdvertiseIdAggregator callback;
        protected int attempt;

        public PendingRequest(AdvertiseIdAggregator callback, int attempt) {
            this.callback = callback;
            this.attempt = attempt;
        }
    }
}
