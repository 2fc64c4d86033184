/*
 * Keeps shared on/off state as AtomicBooleans that all start false, so any thread can read or set
 * a flag, or flip it once with compareAndSet, without a lock.
 */
package io.selvedex.sdk.core;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide flags, reached through Instance.getInstance().
 */
public final class AppState {
    public final AtomicBoolean qaMode = new AtomicBoolean(false);
    public final AtomicBoolean initialized = new AtomicBoolean(false);
    public final AtomicBoolean foreground = new AtomicBoolean(false);
    public final AtomicBoolean sessionActive = new AtomicBoolean(false);
    public final AtomicBoolean isInAppMessageShowing = new AtomicBoolean(false);
    public final AtomicBoolean appKeyInvalid = new AtomicBoolean(false);

    private AppState() {}

    public static final class Instance {
        /**
         * Built once, when Instance is first loaded; the private constructor blocks any other
         * copy.
         */
        private static final AppState INSTANCE = new AppState();

        public static AppState getInstance() {
            return INSTANCE;
        }
    }
}
