/*
 * Enum singleton through which the game drives the channel. onesdkInit loads the channel class
 * reflectively, stores the logout callback in OneSDKDevFacade and runs the channel's init. Only
 * the channel's success callback sets mInited. Business calls such as login, pay and role reports
 * check mInited, and fail with CODE_NOT_INIT or do nothing when it is false. Lifecycle forwarding
 * and the channel id and name queries need only the channel object to exist. Login state is read
 * from OneSDKDevFacade's Account rather than from the channel.
 */
package com.brimemex.onesdk.onesdkcore.onesdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.brimemex.onesdk.onesdkcore.framework.OneSDKChannelBase;
import com.brimemex.onesdk.onesdkcore.framework.OneSDKDevFacade;
import com.brimemex.onesdk.onesdkcore.openonesdk.IOneSDKListener;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKOrderParams;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKParam;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKUserInfo;
import com.brimemex.onesdk.onesdkcore.util.LogUtil;

/**
 * 游戏调用的 OneSDK 接口。渠道类在 init 时按名加载（每个渠道包只含一个 OneSDKChannel），
 * 其余调用都转给该渠道；init 之前的调用以失败回调或空操作结束。
 */
public enum OneSDKManagerAPI {
    INSTANCE;

    private static final String TAG = "OneSDKManagerAPI";
    /**
     * Loaded by name in onesdkInit. The class must exist in the package and extend
     * OneSDKChannelBase; otherwise the lookup or the cast throws, and init fails with
     * CODE_NOT_INIT.
     */
    public static final String CHANNEL_CLASS = "com.brimemex.onesdk.onesdkcommon.onesdkchannel.OneSDKChannel";

    /** 尚未 init 或渠道加载失败 */
    public static final int CODE_NOT_INIT = -10;

    /**
     * These mirror OneSDKChannelBase's values, so a game can pass the onesdkSubmitUserInfo type
     * using this class alone.
     */
    public static final int ROLE_CREATE = OneSDKChannelBase.ROLE_CREATE;
    public static final int ROLE_ENTER_SERVER = OneSDKChannelBase.ROLE_ENTER_SERVER;
    public static final int ROLE_LEVEL_UP = OneSDKChannelBase.ROLE_LEVEL_UP;
    public static final int ROLE_EXIT_SERVER = OneSDKChannelBase.ROLE_EXIT_SERVER;

    /**
     * Kept once loaded, even if the channel's init fails. A later onesdkInit therefore reuses the
     * same instance.
     */
    private OneSDKChannelBase mChannel;
    /**
     * When true, mChannel is non-null, because only the loaded channel's init callback sets it; a
     * failed init never clears it.
     */
    private boolean mInited;

    public OneSDKManagerAPI getOneSDKAPI() {
        return this;
    }

    /**
     * logoutCallback 会收到游戏发起的登出与渠道发起的登出
     */
    public void onesdkInit(Activity activity, final IOneSDKAPICallback.IInitCallback initCallback,
                           IOneSDKAPICallback.ILogoutCallback logoutCallback) {
        // Any exception from the lookup, the instantiation or the cast reports onInitFailed and
        // returns before the logout listener is stored.
        if (mChannel == null) {
            try {
                mChannel = (OneSDKChannelBase) Class.forName(CHANNEL_CLASS).newInstance();
            } catch (Exception e) {
                LogUtil.e(TAG, "onesdkInit: load channel failed: " + e);
                initCallback.onInitFailed(CODE_NOT_INIT, "channel not found: " + e.getMessage());
                return;
            }
        }
        // Each init call replaces the stored listener, which onesdkLogout later passes to the
        // channel.
        OneSDKDevFacade.INSTANCE.setLogoutListener(logoutCallback);
        // The wrapper sets mInited before it forwards success, so onesdkIsInited already returns
        // true inside the game's onInitSucceed.
        mChannel.init(activity, new IOneSDKAPICallback.IInitCallback() {
            @Override
            public void onInitSucceed() {
                mInited = true;
                initCallback.onInitSucceed();
            }

            @Override
            public void onInitFailed(int code, String msg) {
                initCallback.onInitFailed(code, msg);
            }
        });
    }

    public boolean onesdkIsInited() {
        return mInited;
    }

    public void onesdkLogin(IOneSDKAPICallback.ILoginCallback callback) {
        if (!mInited) {
            callback.onLoginFailed(CODE_NOT_INIT, "not init");
            return;
        }
        // Reached only after init, so the channel reports the result to the same callback.
        mChannel.login(callback);
    }

    public void onesdkLogout() {
        // Before init this is a silent no-op; no logout callback fires.
        if (mInited) {
            mChannel.logout(OneSDKDevFacade.INSTANCE.getLogoutListener());
        }
    }

    public boolean onesdkIsLogin() {
        // Reads the shared Account, so the answer does not depend on whether init has run.
        return OneSDKDevFacade.INSTANCE.getAccount().isLogin();
    }

    public int onesdkGetLoginCount() {
        return OneSDKDevFacade.INSTANCE.getAccount().getLoginCount();
    }

    public String onesdkGetUserId() {
        return OneSDKDevFacade.INSTANCE.getAccount().getUserId();
    }

    public int onesdkGetChannelId() {
        // Returns 0 and an empty name until the channel is loaded; they still work if the
        // channel's init later failed.
        return mChannel == null ? 0 : mChannel.getChannelId();
    }

    public String onesdkGetChannelName() {
        return mChannel == null ? "" : mChannel.getChannelName();
    }

    public void onesdkPay(OneSDKOrderParams orderParams, IOneSDKAPICallback.IPayCallback callback) {
        if (!mInited) {
            callback.onPayFailed(CODE_NOT_INIT, "not init");
            return;
        }
        mChannel.pay(orderParams, callback);
    }

    /**
     * type: ROLE_CREATE、ROLE_ENTER_SERVER、ROLE_LEVEL_UP、ROLE_EXIT_SERVER
     */
    public void onesdkSubmitUserInfo(int type, OneSDKUserInfo userInfo, IOneSDKAPICallback.ICompleteCallback callback) {
        // Unlike login and pay, the callback is not invoked here before init; the call is only
        // logged.
        if (!mInited) {
            LogUtil.e(TAG, "onesdkSubmitUserInfo: not init");
            return;
        }
        mChannel.submitUserInfo(type, userInfo, callback);
    }

    /**
     * 渠道有退出界面时由渠道确认退出（onChannelHasExitView），否则回调 onNoChannelExitView
     */
    public void onesdkExit(IOneSDKAPICallback.IExitCallback callback) {
        // Exit goes through the back-key path with a null event. When the channel is not inited,
        // or its onKeyDown returns false, the game gets onNoChannelExitView. For example, before
        // init mInited is false, so the result is false and onNoChannelExitView fires.
        if (!onesdkOnKeyDown(KeyEvent.KEYCODE_BACK, null, callback)) {
            callback.onNoChannelExitView();
        }
    }

    public boolean onesdkOnKeyDown(int keyCode, KeyEvent event, IOneSDKAPICallback.IExitCallback callback) {
        // The && short-circuits, so the channel is consulted only after init.
        return mInited && mChannel.onKeyDown(keyCode, event, callback);
    }

    public boolean onesdkIsSupportFunction(String funName) {
        // Checks only that the channel is loaded, not mInited.
        return mChannel != null && mChannel.commonIsSupportFunction(funName);
    }

    public void onesdkCommonCallFunction(String function, OneSDKParam param, IOneSDKListener... listeners) {
        if (!mInited) {
            // Only the first listener hears the failure; null or empty varargs make this a silent
            // return.
            if (listeners != null && listeners.length > 0 && listeners[0] != null) {
                listeners[0].onOneSDKListenerCallBack(CODE_NOT_INIT, "not init");
            }
            return;
        }
        mChannel.commonCallFunction(function, param, listeners);
    }

    public void onesdkShowFloatView(boolean show) {
        if (mInited) {
            mChannel.showFloatView(show);
        }
    }

    // ---------------- 生命周期转发 ----------------

    public void onesdkOnCreate(Bundle savedInstanceState) {
        // All lifecycle calls below are dropped until onesdkInit has loaded the channel; each
        // passes null as the channel's last argument.
        if (mChannel != null) mChannel.onCreate(savedInstanceState, null);
    }

    public void onesdkOnStart() {
        if (mChannel != null) mChannel.onStart(null);
    }

    public void onesdkOnRestart() {
        if (mChannel != null) mChannel.onRestart(null);
    }

    public void onesdkOnResume() {
        if (mChannel != null) mChannel.onResume(null);
    }

    public void onesdkOnPause() {
        if (mChannel != null) mChannel.onPause(null);
    }

    public void onesdkOnStop() {
        if (mChannel != null) mChannel.onStop(null);
    }

    public void onesdkOnSaveInstanceState(Bundle outState) {
        if (mChannel != null) mChannel.onSaveInstanceState(outState, null);
    }

    public void onesdkOnRestoreInstanceState(Bundle savedInstanceState) {
        if (mChannel != null) mChannel.onRestoreInstanceState(savedInstanceState, null);
    }

    public void onesdkOnDestroy() {
        if (mChannel != null) mChannel.onDestroy(null);
    }

    public void onesdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mChannel != null) mChannel.onRequestPermissionsResult(requestCode, permissions, grantResults, null);
    }

    public void onesdkOnNewIntent(Intent intent) {
        if (mChannel != null) mChannel.onNewIntent(intent, null);
    }

    public void onesdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (mChannel != null) mChannel.onActivityResult(requestCode, resultCode, data, null);
    }

    public void onesdkOnConfigurationChanged(Configuration newConfig) {
        if (mChannel != null) mChannel.onConfigurationChanged(newConfig, null);
    }
}
