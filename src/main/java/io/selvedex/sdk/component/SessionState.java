/*
 * Process-wide session state: an AtomicBoolean marking initialization, which callers can flip once
 * with compareAndSet, and a public attribute map that stays null until assigned.
 */
package io.selvedex.sdk.component;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SessionState {
    public AtomicBoolean initialized = new AtomicBoolean(false);
    public Map<String, Object> attributes;

    private SessionState() {}

    public static final class SingletonHolder {
        private static final SessionState instance = new SessionState();

        public static SessionState getInstance() {
            return SingletonHolder.instance;
        }
    }
}
