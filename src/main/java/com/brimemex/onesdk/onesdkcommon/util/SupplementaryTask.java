/*
 * Notifies the server of a finished payment described by an OrderResultInfo and reports the reply
 * through a QuestCallback. BaseTask receives the supplementaryNotice URL and ResponseOrder as the
 * response type. getRequest copies the order number, transaction number and price into a
 * SuppNoticeBean. The overrides map server code 0 to onQuestSuccess and every other outcome to
 * onQuestFailed. objToMap is a standalone reflection helper that turns an object's declared fields
 * into a name-to-value map.
 */
package com.brimemex.onesdk.onesdkcommon.util;

import android.app.Activity;

import com.brimemex.android.volley.VolleyError;
import com.brimemex.onesdk.onesdkcore.bean.RequestCommon;
import com.brimemex.onesdk.onesdkcore.bean.ResponseOrder;
import com.brimemex.onesdk.onesdkcore.util.LogUtil;
import com.vivo.unionsdk.open.OrderResultInfo;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class SupplementaryTask extends BaseTask<ResponseOrder> {
    public static final String SUCCESS = "success";

    public final static int CODE_SUCC = 0;

    private static String HOST = "https://api.sdkhost.example/sdkapi";
    private static final String MESSAGE = null;

    private String channelVersion;

    private static String getConsumeUrl() {
        // HOST is reset before the path is appended, so the URL does not depend on earlier writes
        // to that static field.
        HOST = "https://api.sdkhost.example/sdkapi";
        return HOST + "/v2/bill/supplementaryNotice";

    }

    private OrderResultInfo mOrderResultInfo;

    private QuestCallback mQuestCallback;

    /**
     * mOrderResultInfo has to be non-null, because getRequest reads from it when it builds the
     * body.
     */
    public SupplementaryTask(Activity activity, OrderResultInfo mOrderResultInfo, QuestCallback callBack) {
        super(activity, getConsumeUrl(), ResponseOrder.class, MESSAGE);
        this.mOrderResultInfo = mOrderResultInfo;
        mQuestCallback = callBack;
    }

    public void setChannelVersion(String channelVersion) {
        this.channelVersion = channelVersion==null?"":channelVersion;
    }
    @Override
    public RequestCommon getRequest() {
        SuppNoticeBean payReq = new SuppNoticeBean();
        // The caller's order number becomes orderId and the channel's transaction number becomes
        // channelOrderId. Both user ids are sent as "".
        payReq.setOrderId(mOrderResultInfo.getCpOrderNumber());
        payReq.setUid("");
        payReq.setChannelOrderId(mOrderResultInfo.getTransNo());
        payReq.setChannelUid("");
        // Price passes through as the string OrderResultInfo returns, with no unit conversion
        // here.
        payReq.setOrderAmount(mOrderResultInfo.getProductPrice());
        payReq.setExtraJson("");
        payReq.setVersion("3");
        payReq.setT(String.valueOf(System.currentTimeMillis()));
        payReq.setChannelVersion(this.channelVersion);
        return payReq;
    }

    @Override
    protected void onSucceed(ResponseOrder payResp) {
        LogUtil.d("qwerty",payResp.getCode()+""+payResp.getExtraOne());
        switch (payResp.getCode()) {
            // Unlike the order query, success here depends only on the response code, not on the
            // contents of extraOne.
            case CODE_SUCC:
                mQuestCallback.onQuestSuccess();
                break;
            default:
                mQuestCallback.onQuestFailed(-1, payResp.getMsg());
                break;
        }
    }

    @Override
    protected void onError(VolleyError result) {
        mQuestCallback.onQuestFailed(LibVolleyErrorCode.getVolleyErroryCode(result), result.getMessage());
    }

    @Override
    protected void onNetworkError(String msg) {
        mQuestCallback.onQuestFailed(-1, msg);
    }

    public static Map<String, Object> objToMap(Object object) {
        Map<String, Object> map = new HashMap<>();

        Field[] fields;
        try {
            // getDeclaredFields covers only the fields of the runtime class itself, private and
            // static ones included. Inherited fields are not included, and the order of the fields
            // is not specified.
            fields = object.getClass().getDeclaredFields();
            for (Field field : fields) {
                // Makes private fields readable. A field whose read still fails is logged and left
                // out of the map.
                field.setAccessible(true);
                Object obj;
                try {
                    obj = field.get(object);
                    map.put(field.getName(), obj);
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        } catch (SecurityException e1) {
            e1.printStackTrace();
        }

        // Returns an empty map when the class declares no fields or reflective access is refused.
        return map;
    }
}
