/*
 * Outcome records of one OAID fetch for the stats report: ProviderResult describes one provider's
 * attempt and ProviderOutcomes pairs the MIIT and the manufacturer attempt.
 */
package com.wellevia.framework.base.ad;

public final class OaidFetcher {

    private OaidFetcher() {
    }

    /**
     * state is success, failed or timeout; elapsedMillis is -1 when unknown. extra, a provider
     * error code, is not recorded by these providers and stays null.
     */
    public static class ProviderResult {
        final boolean success;
        final String errorMsg;
        final String state;
        final long elapsedMillis;
        final String extra;

        public ProviderResult(boolean success, String errorMsg, String state, long elapsedMillis) {
            this.success = success;
            this.errorMsg = errorMsg;
            this.state = state;
            this.elapsedMillis = elapsedMillis;
            this.extra = null;
        }
    }

    /** A null entry means the provider was not attempted. */
    public static class ProviderOutcomes {
        final ProviderResult miitStatus;
        final ProviderResult manufacturerStatus;

        public ProviderOutcomes(ProviderResult miitStatus, ProviderResult manufacturerStatus) {
            this.miitStatus = miitStatus;
            this.manufacturerStatus = manufacturerStatus;
        }
    }
}
