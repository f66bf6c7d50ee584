/*
 * Immutable holder of the network mode that decides which OneSDK server is used. It is built only
 * through Builder, whose constructor fixes the mode and whose build hands the builder to the
 * private constructor. OneSDKDevFacade.getHost reads the mode through getNetMode.
 */
package com.brimemex.onesdk.onesdkcore.framework;

import com.brimemex.onesdk.onesdkcore.locale.OneSDKLocalConfig;
import com.brimemex.onesdk.onesdkcore.net.DownloadParams;

/**
 * 渠道选择的开发环境：网络模式与地区模式
 */
public class OneSDKDevConfig {

    private final DownloadParams.NetMode netMode;

    private OneSDKDevConfig(Builder builder) {
        this.netMode = builder.netMode;
    }

    public DownloadParams.NetMode getNetMode() {
        return netMode;
    }

    /**
     * The network mode must be given to the constructor; localeMode starts as MAINLAND and can be
     * changed through the chainable localeMode call before build.
     */
    public static class Builder {
        private final DownloadParams.NetMode netMode;
        private OneSDKLocalConfig.LocaleMode localeMode = OneSDKLocalConfig.LocaleMode.MAINLAND;

        public Builder(DownloadParams.NetMode netMode) {
            this.netMode = netMode;
        }

        public Builder localeMode(OneSDKLocalConfig.LocaleMode localeMode) {
            this.localeMode = localeMode;
            return this;
        }

        public OneSDKDevConfig build() {
            return new OneSDKDevConfig(this);
        }
    }
}
