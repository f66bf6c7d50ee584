/*
 * Connects the vivo union SDK to the OneSDK channel framework. OneSDKChannel overrides the
 * OneSDKChannelBase hooks for init, login, pay, logout, role reporting, back-key exit and
 * lifecycle, and it exposes a few extra functions by name through commonCallFunction. Init has to
 * run first, because it registers the account callback that receives vivo login results. Those
 * results then feed the OneSDK server login, and a successful server login triggers a missed-order
 * query and a real-name lookup. The channel openid is kept in mOpenId, which pay parameters, order
 * queries, real-name uploads and analytics all share; logout clears it. Successful or pending
 * payments lead to order-query tasks that report finished transaction numbers back to vivo and log
 * delivery events.
 */
package com.brimemex.onesdk.onesdkcommon.onesdkchannel;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.brimemex.onesdk.analytics.InnerAnalyticsAPI;
import com.brimemex.onesdk.demo.VGBClient;
import com.brimemex.onesdk.onesdkcommon.onesdkapplication.OneSDKApplication;
import com.brimemex.onesdk.onesdkcommon.onesdkparams.CommonLoginParams;
import com.brimemex.onesdk.onesdkcommon.onesdkparams.CommonOrderParams;
import com.brimemex.onesdk.onesdkcommon.util.OrderResultCallback;
import com.brimemex.onesdk.onesdkcommon.util.QueryOrderTask;
import com.brimemex.onesdk.onesdkcommon.util.QuestCallback;
import com.brimemex.onesdk.onesdkcommon.util.SupplementaryTask;
import com.brimemex.onesdk.onesdkcore.config.ConfigReader;
import com.brimemex.onesdk.onesdkcore.framework.IChannelInit;
import com.brimemex.onesdk.onesdkcore.framework.IChannelLogin;
import com.brimemex.onesdk.onesdkcore.framework.IChannelLogout;
import com.brimemex.onesdk.onesdkcore.framework.IChannelPay;
import com.brimemex.onesdk.onesdkcore.framework.IOneSDKChannelLogin;
import com.brimemex.onesdk.onesdkcore.framework.OneSDKChannelBase;
import com.brimemex.onesdk.onesdkcore.framework.OneSDKDevConfig;
import com.brimemex.onesdk.onesdkcore.framework.OneSDKDevFacade;
import com.brimemex.onesdk.onesdkcore.locale.OneSDKLocalConfig;
import com.brimemex.onesdk.onesdkcore.net.DownloadParams;
import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback;
import com.brimemex.onesdk.onesdkcore.openonesdk.IOneSDKListener;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKChannelUserInfo;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKOrderParams;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKParam;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKUserInfo;
import com.brimemex.onesdk.onesdkcore.param.BaseOrderParams;
import com.brimemex.onesdk.onesdkcore.util.LogUtil;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.SecretaryHandler;
import com.vivo.unionsdk.open.VivoAccountCallback;
import com.vivo.unionsdk.open.VivoConstants;
import com.vivo.unionsdk.open.VivoExitCallback;
import com.vivo.unionsdk.open.VivoPayCallback;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.open.VivoRealNameInfoCallback;
import com.vivo.unionsdk.open.VivoRoleInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class OneSDKChannel extends OneSDKChannelBase {

    /**
     * Together with CHANNEL_VERSION, this forms the "[name version]" prefix of every printOp line.
     */
    private static final String CHANNEL_NAME = "vivo";
    /**
     * Sent as "channelVersion" in analytics events and passed to the QueryOrderTask and
     * SupplementaryTask instances through setChannelVersion.
     */
    private static final String CHANNEL_VERSION = "4.7.10";
    /**
     * Returned by both getMainChannelId and getChannelId, so this channel reports the same id for
     * both.
     */
    private static final int CHANNEL_ID = 38;
    private static final String PAY_SCHEME_VERSION = "3";
    private static final String LOGIN_SCHEME_VERSION = "3";
    private static final String TAG = "OneSDKChannel";

    /**
     * Set by onLoginImpl and read later by the vivo account callback and the OneSDK login
     * callbacks. Until the first login call it is null, and those callbacks then skip notifying
     * the framework but still log and continue.
     */
    private IChannelLogin mIChannelLogin;
    /**
     * Holds the listener of the most recent onPayImpl call. A new payment overwrites it before the
     * previous vivo result arrives. mVivoPayCallback returns early while it is null.
     */
    private IChannelPay mIChannelPay;
    /**
     * Starts as "" so that the first vivo login does not fire the loginRepeatedSDK event. It is
     * replaced on each vivo login and reset to "" by onLogoutImpl. Pay extuid, missed-order
     * queries, real-name uploads and the "chuid" analytics field all read it.
     */
    private String mOpenId = "";

    /**
     * Status codes used in CertificationInfo and listener callbacks. CODE_SUCCESS (0) is also
     * compared against the vivo pay resultCode to detect a successful payment.
     */
    private static final int CODE_FAIL = 1;
    private static final int CODE_SUCCESS = 0;

    /**
     * Public names that callers pass to commonCallFunction and commonIsSupportFunction to reach
     * channel-specific features.
     */
    public static final String FUN_GET_CERTIFICATION_INTENT = "funGetCertificationIntent";
    public static final String FUN_REGISTER_SECRETARY_HANDLER = "funRegisterSecretaryHandler";
    public static final String FUN_SHOW_SECRETARY = "funShowSecretary";
    public static final String FUN_GET_REAL_NAME_AUTH_STATUS = "funGetCertificationInfo";
    public static final String FUN_JUDGE_GAME_STORE = "funJudgeGameStore";
    public static final String FUN_LAUNCH_GAME_STORE = "funLaunchGameStore";

    /**
     * A fixed-size list built by Arrays.asList. commonIsSupportFunction returns true only for
     * names contained in it.
     */
    private static final List<String> sSupportFunSet = Arrays.asList(
            FUN_GET_REAL_NAME_AUTH_STATUS,
            FUN_GET_CERTIFICATION_INTENT,
            FUN_SHOW_SECRETARY,
            FUN_JUDGE_GAME_STORE,
            FUN_LAUNCH_GAME_STORE
    );

    @Override
    public OneSDKDevConfig initOneSDKDevEnv() {
        // Selects the mainland online network mode and the mainland locale mode for the OneSDK
        // developer environment.
        return new OneSDKDevConfig.Builder(DownloadParams.NetMode.MAINLAND_ONLINE)
                .localeMode(OneSDKLocalConfig.LocaleMode.MAINLAND)
                .build();
    }

    /**
     * Runs four steps in order: account-callback registration, privacy consent, the missed-order
     * result callback, and VGBClient init. It then reports init success. Login depends on this
     * running first, because onLoginImpl only starts the vivo login and the result comes back
     * through the callback registered here.
     */
    @Override
    public void onInitImpl(final IChannelInit iChannelInit) {
        LogUtil.d(TAG, "onInitImpl: ");
        printOp(OP_CHAN.INIT);
        // This single registered callback handles vivo login success, logout and login cancel for
        // the whole session.
        VivoUnionSDK.registerAccountCallback(getActivity(), new VivoAccountCallback() {
            @Override
            public void onVivoAccountLogin(String userName, String openid, String authtoken) {
                LogUtil.d(TAG, "onAccountLogin");
                // Must run before mOpenId is overwritten, so that dadianOpenId still sees the
                // previous openid.
                dadianOpenId(mOpenId, openid);
                mOpenId = openid;
                LogUtil.d(TAG, "userName: " + userName + " openid: " + openid);
                if (mIChannelLogin != null) {
                    // Tells the framework the channel-side login succeeded. The OneSDK server
                    // login that follows is reported separately through onOneSDKLoginSucceed or
                    // onOneSDKLoginFail.
                    mIChannelLogin.onCommonChannelLoginSucceed();
                }
                printOp(OP_CHAN.LOGIN_CHANN_SUCCESS, openid);
                // Hands the openid and authtoken to the OneSDK server login. mOpenId is already
                // updated at this point, so the later missed-order query uses the new openid.
                getChannelInfo(openid, authtoken);
            }

            @Override
            public void onVivoAccountLogout(int code) {
                Log.d(TAG, "onVivoAccountLogout " + code);
                // A logout started on the vivo side is forwarded to the base class as a completed
                // logout. mOpenId is left unchanged here.
                onesdkChannelLogoutSuccess();
            }

            @Override
            public void onVivoAccountLoginCancel() {
                LogUtil.d(TAG, "onVivoAccountLoginCancel");
                if (mIChannelLogin != null) {
                    // A cancelled vivo login never reaches getChannelInfo, so no server login,
                    // order query or real-name lookup follows.
                    mIChannelLogin.onCommonChannelLoginCancelled();
                }
                printOp(OP_CHAN.LOGIN_CHANN_CANCEL);
            }
        });

        // A failure to record privacy consent is logged and swallowed, so init still reports
        // success.
        try {
            VivoUnionSDK.onPrivacyAgreed(getActivity().getApplicationContext());
        } catch (Exception e) {
            Log.e(TAG, "onPrivacyAgreed: ", e);
        }


        // 兜底补偿任务回调
        OneSDKApplication.setOrderResultCallback(new OrderResultCallback() {
            // Receives the list of OrderResultInfo entries from missed-order queries and runs a
            // SupplementaryTask for each one to complete delivery.
            @Override
            public void onOrderResultQuestSuccess(List<OrderResultInfo> orderResultInfoList) {
                LogUtil.d(TAG, "onOrderResultQuestSuccess: " + orderResultInfoList);
                // A null or empty list does nothing, so no tasks and no analytics events are
                // produced.
                if (orderResultInfoList != null && orderResultInfoList.size() > 0) {
                    for (final OrderResultInfo orderResultInfo : orderResultInfoList) {
                        // Each task captures its own final orderResultInfo, so every callback
                        // reports the transNo of its own order even when several tasks finish out
                        // of order.
                        SupplementaryTask supplementaryTask = new SupplementaryTask(getActivity(), orderResultInfo, new QuestCallback() {
                            @Override
                            public void onQuestSuccess() {
                                String transNo = orderResultInfo.getTransNo();
                                // The transaction is reported complete to vivo only when transNo
                                // is non-empty. The success analytics event is logged either way,
                                // with a null or empty transNo in the map.
                                if (!TextUtils.isEmpty(transNo)) {
                                    // 通知vivo订单已完成
                                    List<String> list = new ArrayList<>();
                                    list.add(transNo);
                                    VivoUnionSDK.reportOrderComplete(list);
                                }
                                LogUtil.d(TAG, "onInit_onQuestSuccess");

                                Map<String, String> paramMap = new HashMap<>();

                                paramMap.put("transNo", transNo);
                                // "true" marks delivery that came from the missed-order path. The
                                // pay-success path in mVivoPayCallback logs the same event with
                                // "false".
                                paramMap.put("isPendingTransaction", "true");
                                paramMap.put("channelVersion", "4.7.10");
                                paramMap.put("t", System.currentTimeMillis() + "");
                                InnerAnalyticsAPI.getInstance().logEvent("reportChannelDeliverySuccess", paramMap);
                            }

                            @Override
                            public void onQuestFailed(int code, String msg) {
                                // A failed supplementary delivery only logs a
                                // reportChannelDeliveryFail event; nothing is reported to vivo and
                                // nothing is retried here.
                                String failDetail = "code: " + code + " msg: " + msg;
                                LogUtil.d(TAG, "onInit_onQuestFailed " + failDetail);

                                Map<String, String> paramMap = new HashMap<>();

                                paramMap.put("isPendingTransaction", "true");
                                paramMap.put("failreason", failDetail);
                                paramMap.put("channelVersion", "4.7.10");
                                paramMap.put("t", System.currentTimeMillis() + "");
                                InnerAnalyticsAPI.getInstance().logEvent("reportChannelDeliveryFail", paramMap);
                            }
                        });
                        // The channel version is set before execute, so the task has it when it
                        // runs.
                        supplementaryTask.setChannelVersion(CHANNEL_VERSION);
                        supplementaryTask.execute();
                    }
                }
            }

            @Override
            public void onOrderResultQuestFailed(int code, String msg) {
                // A failed missed-order query is only logged. Nothing is retried from this
                // callback.
                LogUtil.d(TAG, "onOrderResultQuestFailed code: " + code + " msg: " + msg);
            }
        });
        LogUtil.d(TAG, "onInitImpl: call performance");
        // Paired with VGBClient.getInstance().close() in onDestroy.
        VGBClient.getInstance().init();
        // Init success is reported synchronously once the registrations above have returned. The
        // INIT_FAIL tag is not printed anywhere in this class.
        iChannelInit.onChannelInitSucceed();
        printOp(OP_CHAN.INIT_SUCCESS);
    }

    /**
     * Logs loginRepeatedSDK only when an openid was already held, which means a vivo login arrived
     * without an onLogoutImpl in between. For example, old "" and new "B" logs nothing, while old
     * "A" and new "B" logs both ids with the version and the current time in milliseconds.
     */
    private void dadianOpenId(String oldOpenId, String newOpenId) {
        if (!TextUtils.isEmpty(oldOpenId)) {
            HashMap<String, String> map = new HashMap<>();
            map.put("oldOpenId", oldOpenId);
            map.put("newOpenId", newOpenId);
            map.put("channelVersion", CHANNEL_VERSION);
            map.put("t", System.currentTimeMillis() + "");
            InnerAnalyticsAPI.getInstance().logEvent("loginRepeatedSDK", map);
        }
    }


    @Override
    public void onLoginImpl(IChannelLogin iChannelLogin) {
        LogUtil.d(TAG, "onLoginImpl: ");
        printOp(OP_CHAN.LOGIN);
        // The listener must be stored before calling login, because the result comes back
        // asynchronously through the account callback registered in onInitImpl.
        mIChannelLogin = iChannelLogin;
        VivoUnionSDK.login(getActivity());
    }


    /**
     * Thin wrapper that starts the OneSDK server login with only the channel uid and token. The
     * remaining two arguments are passed as null.
     */
    private void getChannelInfo(String openId, String authToken) {
        loginOneSDK(openId, authToken, null, null);
    }

    private void loginOneSDK(String openId, String authToken, String mAdInfoMap, String mDeviceMap) {
        LogUtil.d(TAG, "loginOneSDK: uid: " + openId);
        CommonLoginParams loginParams = new CommonLoginParams();
        // The vivo openid becomes the channel uid and the authtoken becomes the channel token that
        // the OneSDK server verifies.
        loginParams.setChannelUid(openId);
        loginParams.setChannelToken(authToken);
        loginParams.setVersion(getLoginSchemeVersion());
        // Calls the base-class loginOneSDK. The anonymous IOneSDKChannelLogin below receives the
        // server verdict.
        loginOneSDK(getActivity(), loginParams, new IOneSDKChannelLogin() {
            @Override
            public void onOneSDKChannelLoginSucceed(String extraOne) {
                LogUtil.d(TAG, "onOneSDKLoginSucceed: extraOne :" + extraOne);
                if (mIChannelLogin != null) {
                    mIChannelLogin.onOneSDKLoginSucceed();
                }
                // After a server login succeeds, the code queries vivo for missed orders under
                // mOpenId, fetches real-name info, and reports result "0" back to vivo, in that
                // order.
                printOp(OP_CHAN.LOGIN_ONE_SUCCESS);

                // 兜底补偿任务：查询是否有漏单的订单需要补发货
                VivoUnionSDK.queryMissOrderResult(mOpenId);
                // Passing a null listener means the real-name result is only uploaded, logged and
                // sent to analytics, without being returned to any caller.
                getRealNameInfo(null);
                // 上传登录结果给到VIVO游戏
                VivoUnionSDK.reportLoginResult(getActivity(), "0", "");
            }

            @Override
            public void onOneSDKChannelLoginFailed(int errorCode, String msg) {
                // On failure the framework is notified first, and then the server message is
                // parsed to build the login result reported to vivo.
                String failDetail = "errorCode:" + errorCode + " msg:" + msg;
                LogUtil.d(TAG, "onOneSDKLoginFailed " + failDetail);
                if (mIChannelLogin != null) {
                    mIChannelLogin.onOneSDKLoginFail(errorCode, msg);
                }
                printOp(OP_CHAN.LOGIN_ONE_FAIL, failDetail);
                // 上传登录结果给到VIVO游戏
                reportLoginFailResult(msg);
            }
        });
    }

    /**
     * Derives the retcode reported to vivo from the server failure message. For example,
     * {"retcode":1002} gives "1002" with the channel-verification text. {"retcode":"abc"} gives
     * "abc". A missing retcode or a message that is not JSON gives "-1" with the server-failure
     * text.
     */
    private void reportLoginFailResult(String msg) {
        LogUtil.d(TAG, "reportLoginFailResult: " + msg);
        String retcode;
        try {
            JSONObject json = new JSONObject(msg);
            // optInt also converts numeric strings such as "1002". It returns -1 when the key is
            // missing or not numeric, and the optString fallback then keeps non-numeric text as it
            // is.
            int retcodeInt = json.optInt("retcode", -1);
            if (retcodeInt == -1) {
                String retcodeStr = json.optString("retcode", "-1");
                retcode = retcodeStr;
            } else {
                retcode = retcodeInt + "";
            }
            LogUtil.d(TAG, "reportLoginFailResult: retcode: " + retcode);
            // Only the exact value "-1" selects the server-failure message. Every other retcode is
            // reported with the channel-verification message.
            VivoUnionSDK.reportLoginResult(getActivity(), retcode + "", "-1".equals(retcode) ? "服务器登录失败" : "渠道验证失败");
        } catch (JSONException e) {
            e.printStackTrace();
            // If the message cannot be parsed as JSON, vivo receives the same "-1" server-failure
            // result that a missing retcode produces.
            VivoUnionSDK.reportLoginResult(getActivity(), "-1", "服务器登录失败");
        }
    }

    /**
     * Turns null into "" and returns any other value unchanged, including "".
     */
    private String getNonNullString(String orderValue) {
        if (orderValue == null) {
            return "";
        }
        return orderValue;
    }

    /**
     * Builds the CommonOrderParams sent when the order is created. Every text field passes through
     * getNonNullString, so nulls become "".
     */
    @Override
    public BaseOrderParams onPayInit(OneSDKOrderParams oneSDKOrderParams) {
        printOp(OP_CHAN.PAY_INIT, getPayPrintInfo(oneSDKOrderParams));
        CommonOrderParams commonOrderParams = new CommonOrderParams(oneSDKOrderParams);
        commonOrderParams.setProductName(getNonNullString(oneSDKOrderParams.getProductName()));
        commonOrderParams.setProductDesc(getNonNullString(oneSDKOrderParams.getProductDesc()));
        // extuid comes from the current openid, not from the order parameters. Before a vivo login
        // or after logout it is "".
        commonOrderParams.setExtuid(getNonNullString(mOpenId));
        commonOrderParams.setLevel(getNonNullString(oneSDKOrderParams.getLv()));
        commonOrderParams.setVip(getNonNullString(oneSDKOrderParams.getVip()));
        commonOrderParams.setBalance(getNonNullString(oneSDKOrderParams.getBalance()));
        commonOrderParams.setParty(getNonNullString(oneSDKOrderParams.getPartyName()));
        commonOrderParams.setRoleId(getNonNullString(oneSDKOrderParams.getRoleId()));
        commonOrderParams.setRoleName(getNonNullString(oneSDKOrderParams.getRoleName()));
        commonOrderParams.setServerName(getNonNullString(oneSDKOrderParams.getServerName()));
        commonOrderParams.setExtInfo(getNonNullString(oneSDKOrderParams.getExt()));
        return commonOrderParams;
    }

    /**
     * extraOne is the JSON that order creation returns, holding the vivo payment fields. The
     * fields are copied by key into a VivoPayInfo, and payV2 is started with the shared
     * mVivoPayCallback.
     */
    @Override
    public void onPayImpl(OneSDKOrderParams orderParams, String extraOne, final IChannelPay iChannelPay) {
        LogUtil.d(TAG, "onPayImpl: orderParams: " + orderParams + " \nextraOne: " + extraOne);
        printOp(OP_CHAN.PAY);
        // The listener is stored before parsing, so a later vivo result can reach it. On a parse
        // failure the same listener is told directly and the method returns.
        mIChannelPay = iChannelPay;
        // extraOne 为下单返回的vivo支付参数json
        JSONObject data;
        try {
            data = new JSONObject(extraOne);
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed or null extraOne fails the payment with code -1 and the JSON exception
            // message, and payV2 is never called.
            iChannelPay.onCommonChannelPayFail(-1, e.getMessage());
            printOp(OP_CHAN.PAY_FAIL);
            return;
        }
        // orderAmount is read as an int, so a missing or non-numeric value becomes 0.
        LogUtil.d(TAG, "orderAmount: " + data.optInt("orderAmount"));
        String appId = data.optString("appId");
        // The same cpOrderNumber appears in the pay log here and in later result logs, which lets
        // the two be matched.
        String cpOrderNumber = data.optString("cpOrderNumber");//自己统一的订单号
        printOp(OP_CHAN.PAY, " orderid: " + cpOrderNumber + getPayPrintInfo(orderParams));

        // optString returns "" for missing keys, so an absent field reaches vivo as an empty
        // string rather than null. The amount is sent as the decimal string of the int, for
        // example 600 becomes "600".
        VivoPayInfo vivoPayInfo = new VivoPayInfo.Builder()
                //与后台保持一致
                .setAppId(appId)
                .setCpOrderNo(cpOrderNumber)
                .setProductName(data.optString("productName"))
                .setProductDesc(data.optString("productDesc"))
                .setOrderAmount(String.valueOf(data.optInt("orderAmount")))
                .setVivoSignature(data.optString("vivoSignature"))
                .setExtUid(data.optString("extuid"))
                .setNotifyUrl(data.optString("notifyUrl"))
                .setRoleLevel(data.optString("level"))
                .setVipLevel(data.optString("vip"))
                .setBalance(data.optString("balance"))
                .setParty(data.optString("party"))
                .setRoleId(data.optString("roleId"))
                .setRoleName(data.optString("roleName"))
                .setServerName(data.optString("serverName"))
                .setExtInfo(data.optString("extInfo"))
                .build();
        // The pay result arrives later through mVivoPayCallback, which reads mIChannelPay at that
        // time, not at call time.
        VivoUnionSDK.payV2(getActivity(), vivoPayInfo, mVivoPayCallback);
        LogUtil.d(TAG, "onPayImpl: vivoPayInfo: " + vivoPayInfo);
    }

    /**
     * A single callback instance shared by all payments. It maps resultCode 0 to success, -100 to
     * unknown status, -1 to cancel and any other code to failure.
     */
    private VivoPayCallback mVivoPayCallback = new VivoPayCallback() {
        @Override
        public void onVivoPayResult(final int resultCode, final OrderResultInfo orderResultInfo) {
            LogUtil.d(TAG, "onVivoPayResult: resultCode: " + resultCode + " orderResultInfo: " + orderResultInfo);
            // Without a stored pay listener the result is dropped entirely, including the
            // follow-up order query.
            if (null == mIChannelPay) {
                LogUtil.d(TAG, "onVivoPayResult: mIChannelPay null");
                return;
            }
            // A null orderResultInfo leaves cpOrderNumber as "", so the print lines still work.
            String cpOrderNumber = "";
            if (orderResultInfo != null) {
                cpOrderNumber = orderResultInfo.getCpOrderNumber();
            }
            if (resultCode == CODE_SUCCESS) {
                mIChannelPay.onCommonChannelPaySucceed();
                LogUtil.d(TAG, "pay success");
                // Success is reported to the framework before delivery is confirmed. The
                // confirming query is posted 5 * 1000 = 5000 ms later through new Handler(), which
                // binds to the Looper of the thread running this callback.
                printOp(OP_CHAN.PAY_SUCCESS, cpOrderNumber);

                //延迟5s后调用QueryOrderTask来进行兜底补单。
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A success without order info cannot be queried, so it is logged and the
                        // follow-up is skipped.
                        if (null == orderResultInfo) {
                            Log.d(TAG, "QueryOrderTask: orderResultInfo null");
                            return;
                        }

                        //调用QueryOrderTask来进行兜底补单，设置渠道版本号为4.7.10。
                        QueryOrderTask queryOrderTask
                                = new QueryOrderTask(getActivity(), orderResultInfo.getCpOrderNumber(),
                                new QuestCallback() {
                                    @Override
                                    public void onQuestSuccess() {
                                        String transNo = orderResultInfo.getTransNo();
                                        // As in the missed-order path, vivo is told the
                                        // transaction is complete only when transNo is non-empty.
                                        // The analytics event is logged regardless.
                                        if (!TextUtils.isEmpty(transNo)) {
                                            // 通知vivo订单已完成
                                            List<String> list = new ArrayList<>();
                                            list.add(transNo);
                                            VivoUnionSDK.reportOrderComplete(list);
                                        }
                                        LogUtil.d(TAG, "paysuccess_onQuestSuccess");

                                        Map<String, String> paramMap = new HashMap<>();

                                        paramMap.put("transNo", transNo);
                                        // "false" marks delivery confirmed right after a live
                                        // payment, as opposed to the missed-order path.
                                        paramMap.put("isPendingTransaction", "false");
                                        paramMap.put("channelVersion", CHANNEL_VERSION);
                                        paramMap.put("t", System.currentTimeMillis() + "");
                                        InnerAnalyticsAPI.getInstance().logEvent("reportChannelDeliverySuccess", paramMap);
                                    }

                                    @Override
                                    public void onQuestFailed(int code, String msg) {
                                        String failDetail = "code: " + code + " msg: " + msg;
                                        LogUtil.d(TAG, "QueryOrderTask onQuestFailed " + failDetail);
                                        Map<String, String> paramMap = new HashMap<>();

                                        paramMap.put("isPendingTransaction", "false");
                                        paramMap.put("failreason", failDetail);
                                        paramMap.put("channelVersion", CHANNEL_VERSION);
                                        paramMap.put("t", System.currentTimeMillis() + "");

                                        InnerAnalyticsAPI.getInstance().logEvent("reportChannelDeliveryFail", paramMap);
                                    }
                                });
                        // The version is set before execute, so the query task has it when it
                        // runs.
                        queryOrderTask.setChannelVersion(CHANNEL_VERSION);
                        queryOrderTask.execute();
                    }
                }, 5 * 1000);
            } else if (resultCode == -100) {//支付过程中出现订单状态未知错误
                // 订单状态未知，查询漏单进行补单
                mIChannelPay.onCommonChannelPayUnknow("onCommonChannelPayUnknow");
                // For an unknown status the framework receives the unknown result, and then a
                // missed-order query for mOpenId is started. Any recovered orders are handled by
                // the OrderResultCallback set in onInitImpl.
                printOp(OP_CHAN.PAY_UNKNOWN, cpOrderNumber);
                VivoUnionSDK.queryMissOrderResult(mOpenId);
            } else if (resultCode == -1) { // 用户取消
                LogUtil.d(TAG, "pay cancel");
                // A user cancel triggers no order query.
                mIChannelPay.onCommonChannelPayCancelled();
                printOp(OP_CHAN.PAY_CANCEL, cpOrderNumber);
            } else { // 支付失败
                LogUtil.d(TAG, "pay failed");
                // Every code other than 0, -100 and -1 is reported as a failure with code -1. The
                // original resultCode appears only in the print line.
                mIChannelPay.onCommonChannelPayFail(-1, "支付失败");
                printOp(OP_CHAN.PAY_FAIL, "orderid: " + cpOrderNumber + " resultCode: " + resultCode);
            }
        }
    };

    /**
     * Logout is purely local. The framework gets success at once, with no vivo call, and then the
     * stored openid is cleared.
     */
    @Override
    public void onLogoutImpl(IChannelLogout iChannelLogout) {
        LogUtil.d(TAG, "onLogoutImpl: ");
        printOp(OP_CHAN.LOGOUT);
        iChannelLogout.onChannelLogoutSucceed();
        printOp(OP_CHAN.LOGOUT_SUCCESS);
        // Clearing after the callback means the next vivo login sees an empty old openid, so no
        // loginRepeatedSDK event is logged for it.
        mOpenId = "";
    }

    @Override
    public int getMainChannelId() {
        return CHANNEL_ID;
    }

    @Override
    public int getChannelId() {
        return CHANNEL_ID;
    }

    @Override
    public String getChannelName() {
        return CHANNEL_NAME;
    }

    @Override
    public String getChannelVersion() {
        return CHANNEL_VERSION;
    }

    @Override
    protected String getPaySchemeVersion() {
        return PAY_SCHEME_VERSION;
    }

    @Override
    protected String getLoginSchemeVersion() {
        return LOGIN_SCHEME_VERSION;
    }

    /**
     * Returns a new reader on each call, bound to the current activity.
     */
    @Override
    public ConfigReader getConfigReader() {
        return new OneSDKChannelConfigReader(getActivity());
    }

    /**
     * Reports the role to vivo from OneSDKUserInfo. It is called for create-role, enter-server and
     * level-up, but not for exit-server.
     */
    private void submit(OneSDKUserInfo oneSDKUserInfo) {
        LogUtil.d(TAG, "submit: " + oneSDKUserInfo);
        String roleId = oneSDKUserInfo.getRoleId();//角色id
        String roleLv = oneSDKUserInfo.getLv();//角色等级
        String roleName = oneSDKUserInfo.getRoleName();//角色名称
        // The zone id goes through String.valueOf, so a number such as 12 is sent as "12".
        String zoneId = String.valueOf(oneSDKUserInfo.getZoneId());//服务器编号
        String zoneName = oneSDKUserInfo.getZoneName();//服务器

        // The constructor arguments are passed in the order roleId, level, roleName, zoneId,
        // zoneName.
        VivoRoleInfo vivoRoleInfo = new VivoRoleInfo(roleId, roleLv, roleName, zoneId, zoneName);
        VivoUnionSDK.reportRoleInfo(vivoRoleInfo);
    }

    @Override
    protected void submitCreateRoleUserinfo(OneSDKUserInfo oneSDKUserInfo, IOneSDKAPICallback.ICompleteCallback iCompleteCallback) {
        LogUtil.d(TAG, "CREATE_ROLE " + oneSDKUserInfo);
        submit(oneSDKUserInfo);
        super.submitCreateRoleUserinfo(oneSDKUserInfo, iCompleteCallback);
        printOp(OP_CHAN.CREATE_ROLE, getRolePrintInfo(oneSDKUserInfo));
    }

    @Override
    protected void submitEnterServerUserinfo(OneSDKUserInfo oneSDKUserInfo, IOneSDKAPICallback.ICompleteCallback iCompleteCallback) {
        LogUtil.d(TAG, "submitEnterServerUserinfo: " + oneSDKUserInfo);
        printOp(OP_CHAN.ENTER_SERVER_ROLE, getRolePrintInfo(oneSDKUserInfo));
        submit(oneSDKUserInfo);
        super.submitEnterServerUserinfo(oneSDKUserInfo, iCompleteCallback);
    }

    /**
     * Asks vivo for the player's real-name state and age, uploads the result as
     * OneSDKChannelUserInfo, optionally answers a listener with CertificationInfo JSON, and logs
     * an encoded analytics event. With a null listener only the upload and logging happen.
     */
    private void getRealNameInfo(final IOneSDKListener iOneSDKListener) {
        LogUtil.d(TAG, "VivoUnionSDK getRealNameInfo iOneSDKListener=" + iOneSDKListener);
        Log.d(TAG, "getRealNameInfo: ");
        // The OneSDK user id comes from the framework's current account and is uploaded alongside
        // the channel openid.
        String userId = OneSDKDevFacade.INSTANCE.getAccount().getUserId();
        final OneSDKChannelUserInfo userInfo = new OneSDKChannelUserInfo()
                .setChannelUid(mOpenId)//渠道id
                .setOneUid(userId);//OneSDK用户id

        VivoUnionSDK.getRealNameInfo(getActivity(), new VivoRealNameInfoCallback() {
            @Override
            public void onGetRealNameInfoSucc(boolean isRealName, int age) {
                // The system log shows only an age bucket from getAgeRange, while LogUtil on the
                // next line prints the raw age.
                Log.d(TAG, "getRealNameInfo onGetRealNameInfoSucc isRealName=" + isRealName + " age=" + getAgeRange(age));

                LogUtil.d(TAG, "getRealNameInfo onGetRealNameInfoSucc isRealName=" + isRealName + " age=" + age);
                // Not verified with age 0 is treated as an invalid answer. Nothing is uploaded,
                // and the listener, if any, gets CODE_FAIL.
                if (!isRealName && age == 0) {
                    LogUtil.d(TAG, "onGetRealNameInfoSucc: info wrong");
                    if (iOneSDKListener != null) {
                        CertificationInfo err = new CertificationInfo();
                        err.setStatusCode(CODE_FAIL);
                        err.setStatusMsg("查询信息错误isRealName:false age:0");
                        iOneSDKListener.onOneSDKListenerCallBack(err.statusCode, err.toJsonString());
                    }
                } else {
                    if (isRealName) {
                        // A verified player is uploaded with realNameAuth 1, an age of at least 1,
                        // and adult set when age >= 18. For example, age 0 is uploaded as 1 with
                        // adult false, and age 25 is uploaded as 25 with adult true.
                        onesdkUploadChannelUserInfo(userInfo.
                                setAge(Math.max(age, 1))
                                .setRealNameAuth(1) //是否通过实名认证：1是、0否
                                .setAdult(age >= 18) //是否成年（是、否）
                        );
                        printOneChannelUserInfo(userInfo);
                    } else {
                        // An unverified player is uploaded with realNameAuth 0 only, and the age
                        // vivo returned is not sent.
                        onesdkUploadChannelUserInfo(userInfo.setRealNameAuth(0));
                        printOneChannelUserInfo(userInfo);
                    }
                    if (iOneSDKListener != null) {
                        CertificationInfo certificationInfo = new CertificationInfo();
                        certificationInfo.setStatusCode(CODE_SUCCESS);
                        // realNameStatus is 1 for verified and 0 otherwise. The age is lifted to
                        // at least 1 only for verified players.
                        certificationInfo.setRealNameStatus(isRealName ? 1 : 0);
                        certificationInfo.setAge(age);
                        if (isRealName) {
                            certificationInfo.setAge(Math.max(age, 1));
                        }

                        // The adult flag depends only on age, so an unverified player whose age is
                        // 20 is still returned as adult true.
                        certificationInfo.setAdult(!(age < 18));
                        iOneSDKListener.onOneSDKListenerCallBack(certificationInfo.statusCode,
                                certificationInfo.toJsonString());
                    }

                }
                // The analytics event is logged after every success callback, including the
                // invalid false/0 case, and uses the raw age.
                dadianRealName(isRealName, age);
            }

            @Override
            public void onGetRealNameInfoFailed() {
                // On query failure the listener gets CODE_FAIL, and a channelIdentifyInfo event is
                // logged with a fixed marker text instead of encoded data.
                Log.e(TAG,"onGetRealNameInfoFailed");
                if (iOneSDKListener != null) {
                    CertificationInfo err = new CertificationInfo();
                    err.setStatusCode(CODE_FAIL);
                    err.setStatusMsg("查询失败");
                    iOneSDKListener.onOneSDKListenerCallBack(err.statusCode,
                            err.toJsonString());
                }
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("identfyinfo", "onGetRealNameInfoFailed");
                paramMap.put("channelVersion", CHANNEL_VERSION);
                paramMap.put("t", System.currentTimeMillis() + "");

                LogUtil.d(TAG, "onGetRealNameInfoFailed: " + paramMap);
                InnerAnalyticsAPI.getInstance().logEvent("channelIdentifyInfo", paramMap);
            }
        });
    }

    /**
     * Encodes {isRealName, age} as JSON, transforms it with encrypt, and logs it as
     * channelIdentifyInfo together with the version, the openid and a millisecond timestamp.
     */
    private void dadianRealName(boolean isRealName, int age) {
        Map<String, String> paramMap = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        String result = "";
        try {
            jsonObject.put("isRealName", isRealName);
            jsonObject.put("age", age);
            result = jsonObject.toString();
        } catch (Exception e) {
            Log.e(TAG, "dadianRealName: ", e);
        }
        LogUtil.d(TAG, "dadianRealName: " + result);
        // result stays "" only if building the JSON threw, and in that case no event is logged.
        if (!TextUtils.isEmpty(result)) {
            result = encrypt(result);
            paramMap.put("identfyinfo", result);
            paramMap.put("channelVersion", CHANNEL_VERSION);
            paramMap.put("chuid", mOpenId);
            paramMap.put("t", System.currentTimeMillis() + "");
            LogUtil.d(TAG, "dadianRealName: " + paramMap);
            InnerAnalyticsAPI.getInstance().logEvent("channelIdentifyInfo", paramMap);
        }
    }

    // 逐字符与7异或
    public String encrypt(String text) {

        // XORs every character with 0x7, so applying it twice restores the input. For example, 'a'
        // (0x61) becomes 'f' (0x66), and the string length never changes.
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++)
            chars[i] = (char) (0x7 ^ chars[i]);

        return new String(chars);
    }

    /**
     * Groups an age into half-open buckets for logging. For example, 7 gives "[0-8)", 17 gives
     * "[16-18)" and 18 gives "18+". A negative value such as -3 falls through to its own digits,
     * "-3".
     */
    private String getAgeRange(int vivoAge) {
        String age = "";

        if (vivoAge >= 0 && vivoAge < 8) {
            age = "[0-8)";
        } else if (vivoAge >= 8 && vivoAge < 16) {
            age = "[8-16)";
        } else if (vivoAge >= 16 && vivoAge < 18) {
            age = "[16-18)";
        } else if (vivoAge >= 18) {
            age = "18+";
        } else {
            age = vivoAge + "";
        }
        return age;
    }

    @Override
    protected void submitLevelUpUserinfo(OneSDKUserInfo oneSDKUserInfo, IOneSDKAPICallback.ICompleteCallback iCompleteCallback) {
        LogUtil.d(TAG, "ROLE_LEVEL_CHANGE " + oneSDKUserInfo);
        submit(oneSDKUserInfo);
        super.submitLevelUpUserinfo(oneSDKUserInfo, iCompleteCallback);
    }

    @Override
    protected void submitExitServerUserinfo(OneSDKUserInfo oneSDKUserInfo, IOneSDKAPICallback.ICompleteCallback iCompleteCallback) {
        super.submitExitServerUserinfo(oneSDKUserInfo, iCompleteCallback);
        LogUtil.d(TAG, "submitExitServerUserinfo: " + oneSDKUserInfo);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent action, final IOneSDKAPICallback.IExitCallback iExitCallBack) {
        boolean handle = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The exit dialog is posted to a Handler on the calling thread's Looper instead of
            // being shown within the key dispatch.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    VivoUnionSDK.exit(getActivity(), new VivoExitCallback() {
                        @Override
                        public void onExitConfirm() {
                            LogUtil.d(TAG, "onExitConfirm 游戏退出");
                            // Only a confirmed exit is forwarded. The framework is told that the
                            // channel displayed its own exit view.
                            iExitCallBack.onChannelHasExitView();
                        }

                        @Override
                        public void onExitCancel() {
                            // A cancelled exit only logs, so the game keeps running and the
                            // framework receives no callback.
                            LogUtil.d(TAG, "onExitCancel 回到游戏");
                        }
                    });
                }
            });
            handle = true;
        }
        return handle;
    }

    @Override
    public void onRelease(IOneSDKAPICallback.ICompleteCallback iCompleteCallBack) {
        super.onRelease(iCompleteCallBack);
        LogUtil.d(TAG, "onRelease");
    }

    @Override
    public void onCreate(Bundle savedInstanceState, IOneSDKAPICallback.ICompleteCallback iCompleteCallBack) {
        super.onCreate(savedInstanceState, iCompleteCallBack);
        LogUtil.d(TAG, "onCreate " + savedInstanceState);
    }

    @Override
    public void onStart(IOneSDKAPICallback.ICompleteCallback completeCallBack) {
        super.onStart(completeCallBack);
        LogUtil.d(TAG, "onStart");
    }

    @Override
    public void onRestart(IOneSDKAPICallback.ICompleteCallback completeCallBack) {
        super.onRestart(completeCallBack);
        LogUtil.d(TAG, "onRestart");
    }

    @Override
    public void onResume(IOneSDKAPICallback.ICompleteCallback completeCallBack) {
        super.onResume(completeCallBack);
        LogUtil.d(TAG, "onResume");
    }

    @Override
    public void onPause(IOneSDKAPICallback.ICompleteCallback completeCallBack) {
        super.onPause(completeCallBack);
        LogUtil.d(TAG, "onPause");
    }

    @Override
    public void onStop(IOneSDKAPICallback.ICompleteCallback completeCallBack) {
        super.onStop(completeCallBack);
        LogUtil.d(TAG, "onStop");
    }

    @Override
    public void onSaveInstanceState(Bundle outState, IOneSDKAPICallback.ICompleteCallback completeCallBack) {
        super.onSaveInstanceState(outState, completeCallBack);
        LogUtil.d(TAG, "onSaveInstanceState " + outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, IOneSDKAPICallback.ICompleteCallback completeCallBack) {
        super.onRestoreInstanceState(savedInstanceState, completeCallBack);
        LogUtil.d(TAG, "onRestoreInstanceState " + savedInstanceState);

    }

    @Override
    public void onDestroy(IOneSDKAPICallback.ICompleteCallback completeCallBack) {
        super.onDestroy(completeCallBack);
        LogUtil.d(TAG, "onDestroy");
        // Closes the client that onInitImpl started with init.
        VGBClient.getInstance().close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, IOneSDKAPICallback.ICompleteCallback iCompleteCallBack) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, iCompleteCallBack);
        LogUtil.d(TAG, "onRequestPermissionsResult requestCode: " + requestCode +
                "\npermissions: " + Arrays.toString(permissions) +
                "\ngrantResults: " + Arrays.toString(grantResults));
    }

    @Override
    public void onNewIntent(Intent intent, IOneSDKAPICallback.ICompleteCallback completeCallBack) {
        super.onNewIntent(intent, completeCallBack);
        LogUtil.d(TAG, "onNewIntent");
        // Extras are logged only when an intent is present, so a null intent is tolerated.
        if (intent != null) {
            LogUtil.d(TAG, "onNewIntent: extras: " + intent.getExtras());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, IOneSDKAPICallback.ICompleteCallback completeCallBack) {
        super.onActivityResult(requestCode, resultCode, data, completeCallBack);
        LogUtil.d(TAG, "onActivityResult: requestCode: " + requestCode + " resultCode: " + resultCode);
        // Extras are logged only for a non-null result intent.
        if (data != null) {
            LogUtil.d(TAG, "onActivityResult: extras: " + data.getExtras());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig, IOneSDKAPICallback.ICompleteCallback completeCallBack) {
        super.onConfigurationChanged(newConfig, completeCallBack);
        LogUtil.d(TAG, "onConfigurationChanged");
        // The orientation is logged only when a configuration object is supplied.
        if (newConfig != null) {
            LogUtil.d(TAG, "onConfigurationChanged: orientation: " + newConfig.orientation);
        }
    }

    @Override
    protected void showFloatViewImpl() {
        LogUtil.d(TAG, "showFloatViewImpl");
        //TODO 如果渠道有存在浮标操作，请在此方法中实现
    }

    @Override
    protected void dismissFloatViewImpl() {
        LogUtil.d(TAG, "dismissFloatViewImpl");
        //TODO 如果渠道有存在浮标操作，请在此方法中实现
    }

    @Override
    protected void destroyFloatViewImpl() {
        LogUtil.d(TAG, "destroyFloatViewImpl");
        //TODO 如果渠道有存在浮标操作，请在此方法中实现
    }

    @Override
    public boolean commonIsSupportFunction(String funName) {
        LogUtil.d(TAG, "commonIsSupportFunction: " + funName);
        return null != funName && !"".equals(funName) && sSupportFunSet.contains(funName);
    }

    @Override
    public void commonCallFunction(String function, OneSDKParam oneSDKParam, IOneSDKListener... iOneSDKListeners) {
        LogUtil.d(TAG, "commonCallFunction: " + function);
        // With a null or empty listener array the method returns before any dispatch, including
        // the call to the base class.
        if (iOneSDKListeners == null || iOneSDKListeners.length == 0) return;
        if (FUN_GET_REAL_NAME_AUTH_STATUS.equals(function)) {
            getRealNameInfo(iOneSDKListeners[0]);
        } else if (FUN_GET_CERTIFICATION_INTENT.equals(function)) {
            LogUtil.e(TAG, "FUN_GET_CERTIFICATION_INTENT  ");
            doCertify(iOneSDKListeners[0]);
        } else if (FUN_SHOW_SECRETARY.equals(function)) {
            LogUtil.e(TAG, "FUN_SHOW_SECRETARY  ");
            doShowSecretary(iOneSDKListeners[0]);
        } else if (FUN_JUDGE_GAME_STORE.equals(function)) {
            LogUtil.d(TAG, "FUN_JUDGE_GAME_CENTER");
            judgeFromStore(iOneSDKListeners[0]);
        } else if (FUN_LAUNCH_GAME_STORE.equals(function)) {
            LogUtil.d(TAG, "FUN_LAUNCH_GAME_CENTER");
            launchVivoStore(iOneSDKListeners[0]);
        } else {
            super.commonCallFunction(function, oneSDKParam, iOneSDKListeners);
        }
    }

    /**
     * Reports whether the current activity was launched with the extra "fromPackage" equal to
     * "com.vivo.game". The listener gets 0 and "true" in that case, and 1 and "false" otherwise,
     * including when the activity or its intent is null.
     */
    private void judgeFromStore(IOneSDKListener iOneSDKListener) {
        LogUtil.d(TAG, "judgeFromStore");
        if (getActivity() != null) {
            Intent intent = getActivity().getIntent();
            LogUtil.d(TAG, "judgeFromStore run");
            if (intent != null) {
                String from = intent.getStringExtra("fromPackage");
                LogUtil.d(TAG, "judgeFromStore from=" + from);
                if (!TextUtils.isEmpty(from) && "com.vivo.game".equals(from)) {
                    if (iOneSDKListener != null) {
                        LogUtil.d(TAG, "judgeFromStore code=0");
                        iOneSDKListener.onOneSDKListenerCallBack(CODE_SUCCESS, "true");
                    }
                    return;
                }
            }
        }
        if (iOneSDKListener != null) {
            LogUtil.d(TAG, "judgeFromStore code=1");
            iOneSDKListener.onOneSDKListenerCallBack(CODE_FAIL, "false");
        }
    }

    private void launchVivoStore(IOneSDKListener iOneSDKListener) {
        LogUtil.d(TAG, "launchVivoStore run");
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The package name appears twice in the link, once as pkgName and once after the
            // "Privilege_" prefix of t_from.
            String uri = "vivogame://game.vivo.com/openjump?j_type=1&pkgName="
                    + getActivity().getPackageName() + "&t_from=Privilege_"
                    + getActivity().getPackageName();
            LogUtil.d(TAG, "launchVivoStore uri=" + uri);
            intent.setData(Uri.parse(uri));
            String startUri = "game://" + getActivity().getPackageName();
            LogUtil.d(TAG, "launchVivoStore startUri=" + startUri);
            intent.putExtra("privilege_start_uri",
                    startUri);
            // getPackageName has already been called on the activity above, so a null activity
            // throws earlier and ends in the catch branch instead of reaching this else.
            if (getActivity() != null) {
                getActivity().startActivity(intent);
                LogUtil.d(TAG, "launchVivoStore startActivity");
                if (iOneSDKListener != null) {
                    LogUtil.d(TAG, "launchVivoStore startActivity success");
                    iOneSDKListener.onOneSDKListenerCallBack(CODE_SUCCESS, "success");
                }
            } else {
                LogUtil.d(TAG, "launchVivoStore startActivity null");
                if (iOneSDKListener != null) {
                    LogUtil.d(TAG, "launchVivoStore startActivity fail");
                    iOneSDKListener.onOneSDKListenerCallBack(CODE_FAIL, "fail");

                }
            }
        } catch (Exception e) {
            // Any exception, including an activity not found for the intent, is reported as code 1
            // with "exception".
            LogUtil.e(TAG, "launchVivoStore startActivity exception: " + e.getMessage());
            if (iOneSDKListener != null) {
                LogUtil.e(TAG, "launchVivoStore startActivity exception");
                iOneSDKListener.onOneSDKListenerCallBack(CODE_FAIL, "exception");

            }
        }

    }

    /**
     * Opens the vivo secretary view and at once reports CODE_SUCCESS, without waiting for any
     * result from vivo.
     */
    private void doShowSecretary(IOneSDKListener iOneSDKListener) {
        LogUtil.e(TAG, "doShowSecretary");
        VivoUnionSDK.jumpTo(VivoConstants.JumpType.SECRETARY);
        if (iOneSDKListener != null) {
            iOneSDKListener.onOneSDKListenerCallBack(CODE_SUCCESS, "Success");
        } else {
            LogUtil.e(TAG, "doShowSecretary iOneSDKListener null");
        }
    }

    /**
     * Registers one SecretaryHandler that feeds two listeners. The enable state goes to the first
     * and the message count to the second, and either may be null.
     */
    private void doRegisterSecretaryHandler(final IOneSDKListener iEnableOneSDKListener, final IOneSDKListener iCountOneSDKListener) {
        LogUtil.e(TAG, "doRegisterSecretaryHandler");
        VivoUnionSDK.registerSecretaryHandler(getActivity(), new SecretaryHandler() {
            @Override
            public void onSecretaryEnable(boolean enable, int errorCode) {
                if (iEnableOneSDKListener != null) {
                    LogUtil.e(TAG, "doRegisterSecretaryHandler onSecretaryEnable enable=" + enable + " errorCode=" + errorCode);
                    // enable maps to CODE_SUCCESS or CODE_FAIL, while the message text is
                    // "Success" in both cases.
                    iEnableOneSDKListener.onOneSDKListenerCallBack(enable ? CODE_SUCCESS : CODE_FAIL, "Success");
                } else {
                    LogUtil.e(TAG, "doRegisterSecretaryHandler onSecretaryEnable iOneSDKListener null enable=" + enable + " errorCode=" + errorCode);

                }
            }

            @Override
            public void onMessageCountChanged(int count) {
                if (iCountOneSDKListener != null) {
                    LogUtil.e(TAG, "doRegisterSecretaryHandler onMessageCountChanged count=" + count);
                    // The unread count itself is passed as the callback code, for example 3
                    // arrives as code 3 with "Success".
                    iCountOneSDKListener.onOneSDKListenerCallBack(count, "Success");
                } else {
                    LogUtil.e(TAG, "doRegisterSecretaryHandler onMessageCountChanged iOneSDKListener null count=" + count);

                }
            }
        });
    }

    /**
     * Uploads the current openid marked as real-name verified (realNameAuth 1), with no age or
     * adult flag, and logs it.
     */
    private void uploadCertifyInfo() {
        OneSDKChannelUserInfo userInfo = new OneSDKChannelUserInfo()
                .setChannelUid(mOpenId)//渠道id
                .setRealNameAuth(1);
        onesdkUploadChannelUserInfo(userInfo);
        printOneChannelUserInfo(userInfo);
    }

    /**
     * Shows a long toast asking the player to finish real-name verification in the game's personal
     * center or in the store app.
     */
    private void doCertify(IOneSDKListener iOneSDKListener) {
        Log.d(TAG, "doCertify  ");
        Toast.makeText(getActivity(), "为了您能更好的体验游戏，请自行打开游戏个人中心，或去下载本游戏的应用市场或APP，进行实名认证。", Toast.LENGTH_LONG).show();
    }


    /**
     * The result that real-name queries send to listeners. statusCode goes out as the callback
     * code, and toJsonString supplies the message.
     */
    static class CertificationInfo {
        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            this.age = age;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getRealNameStatus() {
            return realNameStatus;
        }

        public void setRealNameStatus(int realNameStatus) {
            this.realNameStatus = realNameStatus;
        }

        public int getCitizenType() {
            return citizenType;
        }

        public void setCitizenType(int citizenType) {
            this.citizenType = citizenType;
        }

        public void setAdult(boolean adult) {
            isAdult = adult;
        }

        private int age;
        private boolean isAdult;

        public void setStatusMsg(String statusMsg) {
            this.statusMsg = statusMsg;
        }

        /**
         * Serializes all six fields into one JSON object. If building it throws, "" is returned
         * and the exception is printed.
         */
        public String toJsonString() {
            String resString = "";
            try {
                JSONObject responseJson = new JSONObject();
                responseJson.put("statusCode", statusCode);
                responseJson.put("statusMsg", statusMsg);
                responseJson.put("realNameStatus", realNameStatus);
                responseJson.put("isAdult", isAdult);
                responseJson.put("citizenType", citizenType);
                responseJson.put("age", age);
                resString = responseJson.toString();
                LogUtil.e(TAG, resString);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resString;
        }

        private int realNameStatus;
        /**
         * getRealNameInfo never sets citizenType, so it always serializes as 1 there.
         */
        private int citizenType = 1;
        /**
         * Defaults to CODE_SUCCESS. The error paths in getRealNameInfo set CODE_FAIL before
         * serializing.
         */
        int statusCode = CODE_SUCCESS;
        String statusMsg = "";
    }

    /**
     * Logs every OneSDKChannelUserInfo field in one line and skips a null argument.
     */
    private void printOneChannelUserInfo(OneSDKChannelUserInfo userInfo) {
        if (userInfo != null) {
            LogUtil.d(TAG, "printOneChannelUserInfo: { " +
                    "channel_uid: " + userInfo.getChannelUid() +
                    " realNameAuth: " + userInfo.getRealNameAuth() +
                    " age: " + userInfo.getAge() +
                    " adult: " + userInfo.getAdult() +
                    " \noneUid: " + userInfo.getOneUid() +
                    " birthday: " + userInfo.getBirthday() +
                    " sex: " + userInfo.getSex() +
                    " }");
        }
    }

    /**
     * Tags for the printOp trace lines. Only the strings are used, written after the "[name
     * version]" prefix.
     */
    interface OP_CHAN {
        String INIT = "INIT";
        String INIT_SUCCESS = "INIT_SUCCESS";
        String INIT_FAIL = "INIT_FAIL";
        String LOGIN = "LOGIN";
        String LOGIN_CHANN_SUCCESS = "LOGIN_CHANN_SUCCESS";
        String LOGIN_ONE_SUCCESS = "LOGIN_ONE_SUCCESS";
        String LOGIN_CHANN_FAIL = "LOGIN_CHANN_FAIL";
        String LOGIN_ONE_FAIL = "LOGIN_ONE_FAIL";
        String LOGIN_CHANN_CANCEL = "LOGIN_CHANN_CANCEL";
        String PAY = "PAY";
        String PAY_INIT = "PAY_INIT";
        String PAY_SUCCESS = "PAY_SUCCESS";
        String PAY_FAIL = "PAY_FAIL";
        String PAY_UNKNOWN = "PAY_UNKNOWN";
        String PAY_CANCEL = "PAY_CANCEL";

        String LOGOUT = "LOGOUT";
        String LOGOUT_FAIL = "LOGOUT_FAIL";
        String LOGOUT_SUCCESS = "LOGOUT_SUCCESS";

        String CREATE_ROLE = "CREATE_ROLE";
        String ENTER_SERVER_ROLE = "ENTER_SERVER_ROLE";
    }

    /**
     * Formats as "[vivo 4.7.10]: LOGIN" when op is "LOGIN". It writes to the system log directly,
     * not through LogUtil.
     */
    private void printOp(String op) {
        Log.d(TAG, String.format("[%s %s]: %s", CHANNEL_NAME, CHANNEL_VERSION, op));
    }

    /**
     * Same prefix with ", " and the message appended, for example "[vivo 4.7.10]: PAY_SUCCESS, "
     * followed by the order number.
     */
    private void printOp(String op, String msg) {
        Log.d(TAG, String.format("[%s %s]: %s, %s", CHANNEL_NAME, CHANNEL_VERSION, op, msg));
    }

    /**
     * Builds the product, price, role and server summary used in pay print lines. A null argument
     * gives "".
     */
    private String getPayPrintInfo(OneSDKOrderParams oneSDKOrderParams) {
        if (null == oneSDKOrderParams) {
            return "";
        }
        return " productid: " + oneSDKOrderParams.getProductId()
                + " price: " + oneSDKOrderParams.getPrice()
                + " roleid: " + oneSDKOrderParams.getRoleId()
                + " rolename: " + oneSDKOrderParams.getRoleName()
                + " serverid: " + oneSDKOrderParams.getServerId()
                + " servername: " + oneSDKOrderParams.getServerName();
    }

    /**
     * Builds the role, server, vip and level summary used in role print lines. A null argument
     * gives "".
     */
    private String getRolePrintInfo(OneSDKUserInfo oneSDKUserInfo) {
        if (null == oneSDKUserInfo) {
            return "";
        }
        return " roleid: " + oneSDKUserInfo.getRoleId()
                + " rolename: " + oneSDKUserInfo.getRoleName()
                + " serverid: " + oneSDKUserInfo.getZoneId()
                + " servername: " + oneSDKUserInfo.getZoneName()
                + " vip: " + oneSDKUserInfo.getVip()
                + " lv: " + oneSDKUserInfo.getLv();
    }
}
