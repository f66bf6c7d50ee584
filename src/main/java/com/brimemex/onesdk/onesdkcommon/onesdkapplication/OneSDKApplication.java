/*
 * Starts the vivo union SDK when the app process starts, using the appId read from manifest
 * meta-data, and passes vivo's missed-order reports to the callback set through
 * setOrderResultCallback. The callback is a static field, so whichever code sets it last receives
 * the reports. Reports that arrive before it is set are logged and dropped.
 */
package com.brimemex.onesdk.onesdkcommon.onesdkapplication;

import android.app.Application;

import com.brimemex.onesdk.onesdkcommon.onesdkchannel.OneSDKChannelConfigReader;
import com.brimemex.onesdk.onesdkcommon.util.OrderResultCallback;
import com.brimemex.onesdk.onesdkcore.util.LogUtil;
import com.vivo.unionsdk.open.MissOrderEventHandler;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.util.List;

/**
 * 渠道要求的 Application：初始化 vivo 联运 SDK，并把 vivo 掉单查询的结果交给
 * 渠道设置的 OrderResultCallback
 */
public class OneSDKApplication extends Application {

    private static final String TAG = "OneSDKApplication";

    /**
     * Static so channel code can set it without holding the Application instance; it stays null
     * until setOrderResultCallback runs.
     */
    private static OrderResultCallback sOrderResultCallback;

    public static void setOrderResultCallback(OrderResultCallback callback) {
        sOrderResultCallback = callback;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String appId = new OneSDKChannelConfigReader(this).getChannelAppId();
        // An empty appId, which is what a missing meta-data key gives, is still passed on to the
        // SDK.
        VivoUnionSDK.initSdk(this, appId, false);
        VivoUnionSDK.registerMissOrderEventHandler(this, new MissOrderEventHandler() {
            @Override
            public void process(List<OrderResultInfo> orderResultInfos) {
                LogUtil.d(TAG, "missed orders: " + orderResultInfos);
                if (sOrderResultCallback == null) {
                    LogUtil.e(TAG, "no OrderResultCallback, missed orders dropped");
                    return;
                }
                // Only the success method is called from this handler; onOrderResultQuestFailed is
                // never reached here.
                sOrderResultCallback.onOrderResultQuestSuccess(orderResultInfos);
            }
        });
    }
}
