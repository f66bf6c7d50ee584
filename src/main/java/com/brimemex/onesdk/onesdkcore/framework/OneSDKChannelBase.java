/*
 * Base for channel adapters. The final flow methods wrap the game's callbacks in the small channel
 * interfaces and hand them to the abstract on*Impl hooks. The channel answers through those
 * interfaces and through the protected helpers loginOneSDK, onesdkChannelLogoutSuccess and
 * onesdkUploadChannelUserInfo. Shared state lives in OneSDKDevFacade.INSTANCE: the server host,
 * the account and the logout listener. init must run first, because it records the Activity and
 * sets up the facade. Every server call goes through the inner ServerTask, and its results all
 * arrive as code, message and extraOne.
 */
package com.brimemex.onesdk.onesdkcore.framework;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.brimemex.android.volley.VolleyError;
import com.brimemex.onesdk.analytics.InnerAnalyticsAPI;
import com.brimemex.onesdk.onesdkcommon.util.BaseTask;
import com.brimemex.onesdk.onesdkcommon.util.LibVolleyErrorCode;
import com.brimemex.onesdk.onesdkcore.bean.RequestCommon;
import com.brimemex.onesdk.onesdkcore.bean.ResponseOrder;
import com.brimemex.onesdk.onesdkcore.config.ConfigReader;
import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback;
import com.brimemex.onesdk.onesdkcore.openonesdk.IOneSDKListener;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKChannelUserInfo;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKOrderParams;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKParam;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKUserInfo;
import com.brimemex.onesdk.onesdkcore.param.BaseOrderParams;
import com.brimemex.onesdk.onesdkcore.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 渠道基类。OneSDKManagerAPI 调用这里的 init/login/pay/logout 流程，
 * 流程中再调用渠道实现的 on*Impl 钩子；OneSDK 服务器登录、下单与渠道用户信息上报也在这里完成。
 */
public abstract class OneSDKChannelBase {

    private static final String TAG = "OneSDKChannelBase";

    /**
     * Paths that ServerTask appends to the facade's host to build each request URL.
     */
    public static final String PATH_LOGIN = "/v2/user/login";
    public static final String PATH_CREATE_ORDER = "/v2/bill/createOrder";
    public static final String PATH_CHANNEL_USER_INFO = "/v2/user/channelInfo";

    /** 未初始化或未登录时支付 */
    public static final int CODE_NOT_LOGIN = -2;
    /** 服务器下单未给出订单号 */
    public static final int CODE_EMPTY_ORDER_ID = -3;

    /**
     * Values for submitUserInfo's type argument, also logged as the "type" field by reportRole.
     */
    public static final int ROLE_CREATE = 1;
    public static final int ROLE_ENTER_SERVER = 2;
    public static final int ROLE_LEVEL_UP = 3;
    public static final int ROLE_EXIT_SERVER = 4;

    /**
     * Set by init and used by every ServerTask; it is null until init runs, so pay refuses before
     * then.
     */
    private Activity mActivity;

    public Activity getActivity() {
        return mActivity;
    }

    // ---------------- 渠道实现的钩子 ----------------

    public abstract OneSDKDevConfig initOneSDKDevEnv();

    /**
     * The channel must call onChannelInitSucceed, or the game's init callback never fires; this
     * interface has no failure path.
     */
    public abstract void onInitImpl(IChannelInit iChannelInit);

    /**
     * The game hears of a login success only through onOneSDKLoginSucceed, which reads the account
     * stored by loginOneSDK, so the channel calls it after loginOneSDK succeeds.
     */
    public abstract void onLoginImpl(IChannelLogin iChannelLogin);

    /**
     * Must return a non-null object, because pay sets uid and version on it right away.
     */
    public abstract BaseOrderParams onPayInit(OneSDKOrderParams oneSDKOrderParams);

    /**
     * extraOne is the server's createOrder JSON, already checked to hold a non-empty
     * cpOrderNumber.
     */
    public abstract void onPayImpl(OneSDKOrderParams orderParams, String extraOne, IChannelPay iChannelPay);

    public abstract void onLogoutImpl(IChannelLogout iChannelLogout);

    public abstract int getMainChannelId();

    public abstract int getChannelId();

    public abstract String getChannelName();

    public abstract String getChannelVersion();

    /**
     * pay puts this into the order body's version field.
     */
    protected abstract String getPaySchemeVersion();

    protected abstract String getLoginSchemeVersion();

    public abstract ConfigReader getConfigReader();

    protected abstract void showFloatViewImpl();

    protected abstract void dismissFloatViewImpl();

    protected abstract void destroyFloatViewImpl();

    /**
     * The default answer is false for every function name; a channel that supports extra functions
     * overrides both this and commonCallFunction.
     */
    public boolean commonIsSupportFunction(String funName) {
        return false;
    }

    /**
     * 渠道不支持的功能：第一个监听收到 -1
     */
    public void commonCallFunction(String function, OneSDKParam oneSDKParam, IOneSDKListener... iOneSDKListeners) {
        // Only the first non-null listener is answered; any further listeners get nothing.
        if (iOneSDKListeners != null && iOneSDKListeners.length > 0 && iOneSDKListeners[0] != null) {
            iOneSDKListeners[0].onOneSDKListenerCallBack(-1, "unsupported function: " + function);
        }
    }

    // ---------------- 流程（由 OneSDKManagerAPI 调用） ----------------

    public final void init(Activity activity, final IOneSDKAPICallback.IInitCallback callback) {
        mActivity = activity;
        // The facade must be set up before any server call, because ServerTask builds its URL from
        // the facade's host. initOneSDKDevEnv, getConfigReader and getChannelId are evaluated in
        // that order.
        OneSDKDevFacade.INSTANCE.setup(initOneSDKDevEnv(), getConfigReader(), getChannelId());
        InnerAnalyticsAPI.getInstance().init(activity);
        onInitImpl(new IChannelInit() {
            @Override
            public void onChannelInitSucceed() {
                // callback is used without a null check, so init needs a non-null callback.
                callback.onInitSucceed();
            }
        });
    }

    public final void login(final IOneSDKAPICallback.ILoginCallback callback) {
        onLoginImpl(new IChannelLogin() {
            @Override
            public void onCommonChannelLoginSucceed() {
                // Nothing reaches the game at this step; the game hears only after the OneSDK
                // server login.
                LogUtil.d(TAG, "channel login succeed, OneSDK login follows");
            }

            @Override
            public void onCommonChannelLoginCancelled() {
                callback.onLoginCancelled();
            }

            @Override
            public void onOneSDKLoginSucceed() {
                // Reads the userId and token that loginOneSDK recorded in the facade.
                OneSDKDevFacade.Account account = OneSDKDevFacade.INSTANCE.getAccount();
                callback.onLoginSucceed(account.getUserId(), account.getToken());
            }

            @Override
            public void onOneSDKLoginFail(int code, String msg) {
                callback.onLoginFailed(code, msg);
            }
        });
    }

    public final void logout(final IOneSDKAPICallback.ILogoutCallback callback) {
        onLogoutImpl(new IChannelLogout() {
            @Override
            public void onChannelLogoutSucceed() {
                // The account is cleared before the game's callback runs, so a pay started from
                // that callback is refused as not logged in.
                OneSDKDevFacade.INSTANCE.getAccount().clear();
                if (callback != null) {
                    callback.onLogoutSucceed();
                }
            }
        });
    }

    /**
     * 先向 OneSDK 服务器下单，服务器给出的渠道支付参数（extraOne）再交给渠道支付
     */
    public final void pay(final OneSDKOrderParams orderParams, final IOneSDKAPICallback.IPayCallback callback) {
        // A null Activity means init has not run; both cases return CODE_NOT_LOGIN (-2) without
        // calling the channel.
        if (mActivity == null || !OneSDKDevFacade.INSTANCE.getAccount().isLogin()) {
            callback.onPayFailed(CODE_NOT_LOGIN, "not login");
            return;
        }
        final BaseOrderParams params = onPayInit(orderParams);
        // uid always comes from the stored OneSDK account and replaces anything onPayInit set.
        params.setUid(OneSDKDevFacade.INSTANCE.getAccount().getUserId());
        params.setVersion(getPaySchemeVersion());
        new ServerTask(params, PATH_CREATE_ORDER) {
            @Override
            void onResult(int code, String msg, String extraOne) {
                // A non-zero server code, or the -1 that ServerTask gives for network failures,
                // ends the payment before the channel is involved.
                if (code != 0) {
                    callback.onPayFailed(code, msg);
                    return;
                }
                final String orderId;
                try {
                    // optString gives "" for a missing key, which the next check turns into
                    // CODE_EMPTY_ORDER_ID (-3); text that is not JSON becomes CODE_PARSE (-4).
                    orderId = new JSONObject(extraOne).optString("cpOrderNumber");
                } catch (JSONException e) {
                    callback.onPayFailed(LibVolleyErrorCode.CODE_PARSE, e.getMessage());
                    return;
                }
                if (TextUtils.isEmpty(orderId)) {
                    callback.onPayFailed(CODE_EMPTY_ORDER_ID, "empty order id");
                    return;
                }
                // The listener keeps orderId, so success, cancel and unknown all report the
                // server's order number. On unknown, the channel's message is not passed to the
                // game.
                onPayImpl(orderParams, extraOne, new IChannelPay() {
                    @Override
                    public void onCommonChannelPaySucceed() {
                        callback.onPaySucceed(orderId);
                    }

                    @Override
                    public void onCommonChannelPayFail(int code, String msg) {
                        callback.onPayFailed(code, msg);
                    }

                    @Override
                    public void onCommonChannelPayCancelled() {
                        callback.onPayCancelled(orderId);
                    }

                    @Override
                    public void onCommonChannelPayUnknow(String msg) {
                        callback.onPayUnknown(orderId);
                    }
                });
            }
        }.execute();
    }

    /**
     * 按类型分发角色信息
     */
    public final void submitUserInfo(int type, OneSDKUserInfo userInfo, IOneSDKAPICallback.ICompleteCallback callback) {
        // Unknown types are logged and still complete, so the caller's callback fires for every
        // type.
        switch (type) {
            case ROLE_CREATE:
                submitCreateRoleUserinfo(userInfo, callback);
                break;
            case ROLE_ENTER_SERVER:
                submitEnterServerUserinfo(userInfo, callback);
                break;
            case ROLE_LEVEL_UP:
                submitLevelUpUserinfo(userInfo, callback);
                break;
            case ROLE_EXIT_SERVER:
                submitExitServerUserinfo(userInfo, callback);
                break;
            default:
                LogUtil.e(TAG, "submitUserInfo: unknown type " + type);
                complete(callback);
                break;
        }
    }

    public final void showFloatView(boolean show) {
        if (show) {
            showFloatViewImpl();
        } else {
            dismissFloatViewImpl();
        }
    }

    // ---------------- 渠道调用的能力 ----------------

    /**
     * 渠道登录成功后，用渠道账号向 OneSDK 服务器登录，成功时记下 OneSDK 账号
     */
    protected void loginOneSDK(Activity activity, RequestCommon loginParams, final IOneSDKChannelLogin callback) {
        // The request runs on the Activity recorded by init, through ServerTask.
        new ServerTask(loginParams, PATH_LOGIN) {
            @Override
            void onResult(int code, String msg, String extraOne) {
                // Success needs code 0 and a non-empty userId in extraOne; a code of 0 with a
                // missing userId or bad JSON is reported as -1.
                if (code == 0) {
                    try {
                        JSONObject user = new JSONObject(extraOne);
                        String userId = user.optString("userId");
                        if (!TextUtils.isEmpty(userId)) {
                            // The token is stored even if empty, because optString gives "" when
                            // the key is missing.
                            OneSDKDevFacade.INSTANCE.getAccount().login(userId, user.optString("token"));
                            callback.onOneSDKChannelLoginSucceed(extraOne);
                            return;
                        }
                    } catch (JSONException e) {
                        LogUtil.e(TAG, "loginOneSDK: " + e.getMessage());
                    }
                    code = -1;
                }
                // The failure message is JSON; for example, code 1003 with msg "bad token" gives
                // {"retcode":1003,"msg":"bad token"}.
                callback.onOneSDKChannelLoginFailed(code, retcodeJson(code, msg));
            }
        }.execute();
    }

    /**
     * 渠道侧发起的登出：清除账号并通知游戏
     */
    protected void onesdkChannelLogoutSuccess() {
        // Clears the account as logout does, but tells the game through the listener kept in the
        // facade, since no callback came with this call.
        OneSDKDevFacade.INSTANCE.getAccount().clear();
        IOneSDKAPICallback.ILogoutCallback listener = OneSDKDevFacade.INSTANCE.getLogoutListener();
        if (listener != null) {
            listener.onLogoutSucceed();
        }
    }

    protected void onesdkUploadChannelUserInfo(OneSDKChannelUserInfo userInfo) {
        // The result is only logged; the channel gets no success or failure back.
        new ServerTask(userInfo, PATH_CHANNEL_USER_INFO) {
            @Override
            void onResult(int code, String msg, String extraOne) {
                LogUtil.d(TAG, "onesdkUploadChannelUserInfo: code: " + code + " msg: " + msg);
            }
        }.execute();
    }

    // ---------------- 角色信息与生命周期的默认处理 ----------------

    protected void submitCreateRoleUserinfo(OneSDKUserInfo oneSDKUserInfo, IOneSDKAPICallback.ICompleteCallback iCompleteCallback) {
        reportRole(ROLE_CREATE, oneSDKUserInfo, iCompleteCallback);
    }

    protected void submitEnterServerUserinfo(OneSDKUserInfo oneSDKUserInfo, IOneSDKAPICallback.ICompleteCallback iCompleteCallback) {
        reportRole(ROLE_ENTER_SERVER, oneSDKUserInfo, iCompleteCallback);
    }

    protected void submitLevelUpUserinfo(OneSDKUserInfo oneSDKUserInfo, IOneSDKAPICallback.ICompleteCallback iCompleteCallback) {
        reportRole(ROLE_LEVEL_UP, oneSDKUserInfo, iCompleteCallback);
    }

    protected void submitExitServerUserinfo(OneSDKUserInfo oneSDKUserInfo, IOneSDKAPICallback.ICompleteCallback iCompleteCallback) {
        reportRole(ROLE_EXIT_SERVER, oneSDKUserInfo, iCompleteCallback);
    }

    /**
     * Role reports go only to analytics as the event "submitRoleInfo"; nothing is sent to the
     * OneSDK server here. For example, ROLE_LEVEL_UP logs type "3". A channel overrides the
     * submit* methods to report to its own SDK as well.
     */
    private void reportRole(int type, OneSDKUserInfo info, IOneSDKAPICallback.ICompleteCallback callback) {
        Map<String, String> map = new HashMap<>();
        map.put("type", String.valueOf(type));
        if (info != null) {
            map.put("roleId", info.getRoleId());
            map.put("roleName", info.getRoleName());
            map.put("lv", info.getLv());
            // zoneId is turned into text with String.valueOf, so a numeric id becomes its decimal
            // form.
            map.put("zoneId", String.valueOf(info.getZoneId()));
            map.put("zoneName", info.getZoneName());
            map.put("vip", info.getVip());
        }
        InnerAnalyticsAPI.getInstance().logEvent("submitRoleInfo", map);
        // The callback completes right after logging and does not wait for analytics.
        complete(callback);
    }

    /** 渠道没有退出界面时返回 false */
    public boolean onKeyDown(int keyCode, KeyEvent action, IOneSDKAPICallback.IExitCallback iExitCallBack) {
        return false;
    }

    /**
     * The lifecycle defaults below only complete the callback; a channel overrides the ones it
     * needs.
     */
    public void onRelease(IOneSDKAPICallback.ICompleteCallback iCompleteCallBack) {
        complete(iCompleteCallBack);
    }

    public void onCreate(Bundle savedInstanceState, IOneSDKAPICallback.ICompleteCallback iCompleteCallBack) {
        complete(iCompleteCallBack);
    }

    public void onStart(IOneSDKAPICallback.ICompleteCallback completeCallBack) {
        complete(completeCallBack);
    }

    public void onRestart(IOneSDKAPICallback.ICompleteCallback completeCallBack) {
        complete(completeCallBack);
    }

    public void onResume(IOneSDKAPICallback.ICompleteCallback completeCallBack) {
        complete(completeCallBack);
    }

    public void onPause(IOneSDKAPICallback.ICompleteCallback completeCallBack) {
        complete(completeCallBack);
    }

    public void onStop(IOneSDKAPICallback.ICompleteCallback completeCallBack) {
        complete(completeCallBack);
    }

    public void onSaveInstanceState(Bundle outState, IOneSDKAPICallback.ICompleteCallback completeCallBack) {
        complete(completeCallBack);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState, IOneSDKAPICallback.ICompleteCallback completeCallBack) {
        complete(completeCallBack);
    }

    public void onDestroy(IOneSDKAPICallback.ICompleteCallback completeCallBack) {
        // The default onDestroy destroys the float view, so an override should call super or
        // destroy the view itself.
        destroyFloatViewImpl();
        complete(completeCallBack);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, IOneSDKAPICallback.ICompleteCallback iCompleteCallBack) {
        complete(iCompleteCallBack);
    }

    public void onNewIntent(Intent intent, IOneSDKAPICallback.ICompleteCallback completeCallBack) {
        complete(completeCallBack);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, IOneSDKAPICallback.ICompleteCallback completeCallBack) {
        complete(completeCallBack);
    }

    public void onConfigurationChanged(Configuration newConfig, IOneSDKAPICallback.ICompleteCallback completeCallBack) {
        complete(completeCallBack);
    }

    private static void complete(IOneSDKAPICallback.ICompleteCallback callback) {
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * Builds {"retcode":code,"msg":msg}, with a null msg written as "".
     */
    private static String retcodeJson(int code, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("retcode", code);
            json.put("msg", msg == null ? "" : msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * 对 OneSDK 服务器的一次请求；网络错误以 -1 或 HTTP 状态码交给 onResult
     */
    private abstract class ServerTask extends BaseTask<ResponseOrder> {
        private final RequestCommon mRequest;

        ServerTask(RequestCommon request, String path) {
            // The URL is the facade's host plus path; for example, PATH_LOGIN gives host +
            // "/v2/user/login". A null message means BaseTask logs nothing. mActivity is read when
            // the task is built.
            super(OneSDKChannelBase.this.mActivity, OneSDKDevFacade.INSTANCE.getHost() + path, ResponseOrder.class, null);
            mRequest = request;
        }

        abstract void onResult(int code, String msg, String extraOne);

        @Override
        public RequestCommon getRequest() {
            return mRequest;
        }

        @Override
        protected void onSucceed(ResponseOrder result) {
            // The server's code, message and extraOne pass through unchanged.
            onResult(result.getCode(), result.getMsg(), result.getExtraOne());
        }

        @Override
        protected void onError(VolleyError result) {
            // Every Volley failure reaches onResult as code -1, and the mapped code goes only into
            // the message; for example, an HTTP 502 gives "error 502: " followed by Volley's
            // message.
            onResult(-1, "error " + LibVolleyErrorCode.getVolleyErroryCode(result) + ": " + result.getMessage(), null);
        }

        @Override
        protected void onNetworkError(String msg) {
            // No connection also gives -1, with BaseTask's message "network unavailable" and a
            // null extraOne.
            onResult(-1, msg, null);
        }
    }
}
