/*
 * Groups the callback interfaces that OneSDKManagerAPI's methods take. Before init succeeds,
 * onesdkLogin and onesdkPay report failure with CODE_NOT_INIT through onLoginFailed and
 * onPayFailed.
 */
package com.brimemex.onesdk.onesdkcore.onesdk;

/**
 * 游戏调用 OneSDKManagerAPI 时使用的回调
 */
public interface IOneSDKAPICallback {

    interface IInitCallback {
        void onInitSucceed();

        void onInitFailed(int code, String msg);
    }

    interface ILoginCallback {
        void onLoginSucceed(String userId, String token);

        void onLoginCancelled();

        void onLoginFailed(int code, String msg);
    }

    /**
     * OneSDKManagerAPI keeps one instance of this in OneSDKDevFacade and replaces it on each
     * onesdkInit call.
     */
    interface ILogoutCallback {
        void onLogoutSucceed();
    }

    interface IPayCallback {
        void onPaySucceed(String orderId);

        void onPayFailed(int code, String msg);

        void onPayCancelled(String orderId);

        void onPayUnknown(String orderId);
    }

    interface IExitCallback {
        /** 渠道已展示退出界面且玩家确认退出 */
        void onChannelHasExitView();

        /** 渠道没有退出界面，由游戏自行处理 */
        void onNoChannelExitView();
    }

    interface ICompleteCallback {
        void onComplete();
    }
}
