/*
 * Receives the outcome of an advertise id fetch. AdvertiseIdResult carries the provider name, the
 * success flag, the id and the error message.
 */
package com.wellevia.framework.base.ad;

public interface AdvertiseIdListener {

    void onResult(AdvertiseIdResult result);

    class AdvertiseIdResult {
        private final String source;
        private final boolean success;
        private final String advertiseID;
        private final String errorMsg;

        public AdvertiseIdResult(String source, boolean success, String advertiseID, String errorMsg) {
            this.source = source;
            this.success = success;
            this.advertiseID = advertiseID;
            this.errorMsg = errorMsg;
        }

        public String getSource() {
            return source;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getAdvertiseID() {
            return advertiseID;
        }

        public String getErrorMsg() {
            return errorMsg;
        }
    }
}
