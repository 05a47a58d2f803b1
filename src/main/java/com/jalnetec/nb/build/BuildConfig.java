package com.jalnetec.nb.build;

/**
 * Build switches: this build logs debug and QA events.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final boolean QA_LOGGING = true;

    private BuildConfig() {
    }
}
