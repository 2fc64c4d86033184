/*
 * Collects user-property operations in a lock-free FIFO queue, so callers on any thread can add
 * while another drains them in offer order.
 */
package io.selvedex.sdk.domain.model;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queued user-property changes, applied in order by UserPropertyStore.applyChanges.
 */
public final class ActionCheck {
    public final Queue<PropertyOperation> operations = new ConcurrentLinkedQueue<>();

    /**
     * Queues setting key to value.
     */
    public void put(String key, Object value) {
        operations.offer(new PropertyOperation(PropertyAction.SET, key, value));
    }

    public static final class PropertyAction {
        /**
         * Operation codes stored in PropertyOperation.type; put only ever queues SET.
         */
        public static final int SET = 0;
        public static final int REMOVE = 1;

        private PropertyAction() {}
    }

    public static final class PropertyOperation {
        public final int type;
        /**
         * Left non-final, so the key can be rewritten after queuing.
         */
        public String key;
        public final Object value;

        public PropertyOperation(int type, String key, Object value) {
            this.type = type;
            this.key = key;
            this.value = value;
        }
    }
}
