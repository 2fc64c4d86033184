/*
 * Holds two lifecycle flags, resumed and restartPending, both false at start, in one eagerly built
 * singleton that threads update atomically.
 */
package io.selvedex.sdk.core.state;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Controller lifecycle flags.
 */
public final class SdkStatus {
    private static final SdkStatus INSTANCE = new SdkStatus();

    public final AtomicBoolean resumed = new AtomicBoolean(false);
    public final AtomicBoolean restartPending = new AtomicBoolean(false);

    private SdkStatus() {}

    public static SdkStatus getInstance() {
        return INSTANCE;
    }
}
