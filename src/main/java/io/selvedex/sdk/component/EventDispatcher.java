/*
 * Process-wide singleton that sends an event name to every observer in its public list, in list
 * order, on the caller's thread; observers are registered by adding them to that list directly.
 */
package io.selvedex.sdk.component;

import java.util.ArrayList;
import java.util.List;

public final class EventDispatcher {
    public List<IObserver<String>> observers;

    private EventDispatcher() {
        this.observers = new ArrayList();
    }

    public static final class InstanceHolder {
        private static final EventDispatcher INSTANCE = new EventDispatcher();

        public static EventDispatcher getInstance() {
            return INSTANCE;
        }
    }

    public final void notifyObservers(String eventName) {
        for (IObserver<String> obs : this.observers) {
            obs.update(eventName);
        }
    }
}
