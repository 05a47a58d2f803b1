package com.jalnetec.pal.android.impl.config;

/**
 * A Platform Adaptation Layer(PAL) config class used when instantiating PAL implementations.
 */

public class PALConfig {
    /**
     * Defaults to true, so PALImpl built without a config uses the warmth estimate.
     */
    private boolean useWarmthEstimate = true;

    public void setUseWarmthEstimate(boolean useWarmthEstimate) {
        this.useWarmthEstimate = useWarmthEstimate;
    }

    public boolean useWarmthEstimate() {
        return this.useWarmthEstimate;
    }
}
