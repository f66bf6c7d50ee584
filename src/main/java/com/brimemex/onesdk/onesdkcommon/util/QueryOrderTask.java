/*
 * Asks the server whether an order has been paid and reports the answer through a QuestCallback.
 * BaseTask receives the fixed query URL and ResponseOrder as the response type. getRequest builds
 * the QueryOrderBean body from the stored order id, the current user id and the channel version.
 * The onSucceed, onError and onNetworkError overrides turn each outcome into onQuestSuccess or
 * onQuestFailed. setChannelVersion has to be called before the body is built, or the body carries
 * "".
 */
package com.brimemex.onesdk.onesdkcommon.util;

import android.app.Activity;

import com.brimemex.android.volley.VolleyError;
import com.brimemex.onesdk.onesdkcore.bean.RequestCommon;
import com.brimemex.onesdk.onesdkcore.bean.ResponseOrder;
import com.brimemex.onesdk.onesdkcore.onesdk.OneSDKManagerAPI;
import com.brimemex.onesdk.onesdkcore.util.LogUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class QueryOrderTask extends BaseTask<ResponseOrder> {
    public static final String SUCCESS = "success";

    public final static int CODE_SUCC = 0;

    private static String HOST = "https://api.sdkhost.example/sdkapi";
    private static final String MESSAGE = null;

    private String channelVersion;


    private static String getConsumeUrl() {
        // Resets HOST before appending the path, so the URL is always this host plus
        // /v2/bill/queryOrderResult.
        HOST = "https://api.sdkhost.example/sdkapi";
        return HOST + "/v2/bill/queryOrderResult";
    }


    private String mOrderId;

    private QuestCallback mQuestCallback;

    public QueryOrderTask(Activity activity, String mOrderId, QuestCallback callBack) {
        super(activity, getConsumeUrl(), ResponseOrder.class, MESSAGE);
        this.mOrderId = mOrderId;
        mQuestCallback = callBack;
    }

    public void setChannelVersion(String channelVersion) {
        this.channelVersion = channelVersion==null?"":channelVersion;
    }
    @Override
    public RequestCommon getRequest() {
        QueryOrderBean payReq = new QueryOrderBean();
        payReq.setOrderId(mOrderId);
        payReq.setUid(OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onesdkGetUserId());
        payReq.setExtraJson("");
        payReq.setVersion("3");
        payReq.setT(String.valueOf(System.currentTimeMillis()));
        payReq.setChannelVersion(this.channelVersion);
        return payReq;
    }

    @Override
    protected void onSucceed(ResponseOrder payResp) {
        LogUtil.d("QueryOrderTask",payResp.getCode()+""+payResp.getExtraOne());
        // A response code of 0 only means the server handled the query. Whether the order was paid
        // is judged from payStatus inside extraOne.
        switch (payResp.getCode()) {
            case CODE_SUCC:
                try {
                    HashMap<String, String> extra = new HashMap<>();
                    Object extraOne=payResp.getExtraOne();
                    // extraOne goes through String.valueOf before parsing, so it must be JSON
                    // object text, e.g. {"payStatus":1}.
                    JSONObject jsonObject=new JSONObject(String.valueOf(extraOne));

                    int payStatus=-1;
                    try {
                        // optInt returns 0 when payStatus is absent or not numeric, so a missing
                        // field is reported as "payStatus:0".
                        payStatus= jsonObject.optInt("payStatus");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    LogUtil.d("QueryOrderTask","payStatus:"+payStatus);
                    // Only payStatus 1 counts as paid. Any other value, e.g. 0 or 2, goes to
                    // onQuestFailed with code -1.
                    if (payStatus==1){
                        mQuestCallback.onQuestSuccess();
                    }else {
                        mQuestCallback.onQuestFailed(-1, "payStatus:"+payStatus);
                    }
                } catch (Exception e) {
                    // extraOne that is not JSON object text still ends the query as a failure.
                    e.printStackTrace();
                    mQuestCallback.onQuestFailed(-1, "extraOne:" + e.getMessage());
                }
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
}
