/*
 * Collects cancellable components in one process-wide list and disposes all of them together when
 * its own dispose is called.
 */
package io.selvedex.sdk.component;

import java.util.ArrayList;
import java.util.List;

public final class ComponentRegistry implements CancellableComponent {
    private List<CancellableComponent> listeners = new ArrayList<>();

    private ComponentRegistry() {}

    public static final class SingletonHolder {
        private static final ComponentRegistry instance = new ComponentRegistry();

        public static ComponentRegistry getInstance() {
            return SingletonHolder.instance;
        }
    }

    public final void register(CancellableComponent listener) {
        listeners.add(listener);
    }

    @Override
    public final void dispose() {
        // Components stay registered after dispose, so a second call disposes them again. Null
        // entries are skipped.
        for (CancellableComponent d : listeners) {
            if (d != null) {
                d.dispose();
            }
        }
    }
}
