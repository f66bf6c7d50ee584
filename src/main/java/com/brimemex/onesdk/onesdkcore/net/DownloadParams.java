/*
 * Maps each network mode to its server base URL, which OneSDKDevFacade.getHost returns.
 */
package com.brimemex.onesdk.onesdkcore.net;

/**
 * 网络参数：各网络模式对应的 OneSDK 服务器地址
 */
public class DownloadParams {

    public enum NetMode {
        MAINLAND_ONLINE("https://api.sdkhost.example/sdkapi");

        private final String host;

        NetMode(String host) {
            this.host = host;
        }

        public String getHost() {
            return host;
        }
    }
}
