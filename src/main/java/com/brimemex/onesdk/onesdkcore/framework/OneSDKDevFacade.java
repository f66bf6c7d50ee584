/*
 * Process-wide enum singleton holding OneSDK runtime state. The package-private setup stores the
 * dev config, config reader and channel id in one call. The getters fall back when setup has not
 * run: an empty app id, channel id 0 and the MAINLAND_ONLINE host. OneSDKManagerAPI.onesdkInit
 * stores the game's logout callback here, and onesdkLogout reads it back to pass to the channel.
 * The single Account object stays the same for the whole run; login and clear only change its
 * fields.
 */
package com.brimemex.onesdk.onesdkcore.framework;

import com.brimemex.onesdk.onesdkcore.config.ConfigReader;
import com.brimemex.onesdk.onesdkcore.net.DownloadParams;
import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback;

/**
 * OneSDK 运行时状态：开发环境、配置、渠道号与当前账号
 */
public enum OneSDKDevFacade {
    INSTANCE;

    private OneSDKDevConfig mDevConfig;
    private ConfigReader mConfigReader;
    private int mChannelId;
    private final Account mAccount = new Account();
    private IOneSDKAPICallback.ILogoutCallback mLogoutListener;

    void setup(OneSDKDevConfig devConfig, ConfigReader configReader, int channelId) {
        mDevConfig = devConfig;
        mConfigReader = configReader;
        mChannelId = channelId;
    }

    public String getAppId() {
        return mConfigReader == null ? "" : mConfigReader.getAppId();
    }

    public int getChannelId() {
        return mChannelId;
    }

    /** 当前网络模式对应的服务器地址 */
    public String getHost() {
        DownloadParams.NetMode mode = mDevConfig == null
                ? DownloadParams.NetMode.MAINLAND_ONLINE : mDevConfig.getNetMode();
        return mode.getHost();
    }

    public Account getAccount() {
        return mAccount;
    }

    public void setLogoutListener(IOneSDKAPICallback.ILogoutCallback logoutListener) {
        mLogoutListener = logoutListener;
    }

    public IOneSDKAPICallback.ILogoutCallback getLogoutListener() {
        return mLogoutListener;
    }

    /**
     * 当前登录的 OneSDK 账号；未登录时 userId 与 token 为空串
     */
    public static class Account {
        private String userId = "";
        private String token = "";
        /**
         * clear does not reset this count, so it keeps growing across logouts within one run; for
         * example, two logins with a logout between them give 2.
         */
        private int loginCount;

        public String getUserId() {
            return userId;
        }

        public String getToken() {
            return token;
        }

        /**
         * Login state depends only on userId being non-empty; the token is not checked.
         */
        public boolean isLogin() {
            return userId.length() > 0;
        }

        /** 本次运行中 OneSDK 登录成功的次数 */
        public int getLoginCount() {
            return loginCount;
        }

        /**
         * login and clear share the Account lock, so the two never interleave; a null token is
         * stored as an empty string.
         */
        synchronized void login(String userId, String token) {
            this.userId = userId;
            this.token = token == null ? "" : token;
            loginCount++;
        }

        synchronized void clear() {
            userId = "";
            token = "";
        }
    }
}
