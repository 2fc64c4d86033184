package io.selvedex.sdk.core;

/**
 * SDK-wide settings, reached through Instance.getInstance().
 */
public final class SdkConfig {
    /**
     * The most user properties kept at once.
     */
    public int maxPropertyKeys = 100;

    private SdkConfig() {}

    public static final class Instance {
        private static final SdkConfig INSTANCE = new SdkConfig();

        public static SdkConfig getInstance() {
            return INSTANCE;
        }
    }
}
