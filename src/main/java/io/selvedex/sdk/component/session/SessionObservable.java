/*
 * Bundles a DataRegistry, a DeeplinkValidator and a mutable observer list. notifyObservers passes
 * one event to each registered observer in list order on the calling thread.
 */
package io.selvedex.sdk.component.session;

import io.selvedex.sdk.component.DeeplinkValidator;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.domain.model.AbxEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds observers that are notified of events.
 */
public final class SessionObservable {

    public DataRegistry registry;
    public DeeplinkValidator deeplinkValidator;

    public List<IObserver<AbxEvent>> observers;

    public SessionObservable(DataRegistry registry, DeeplinkValidator deeplinkValidator) {
        this.registry = registry;
        this.deeplinkValidator = deeplinkValidator;
        this.observers = new ArrayList<>();
    }

    public void notifyObservers(AbxEvent event) {
        // If an observer is added or removed from inside update, the loop throws
        // ConcurrentModificationException.
        for (IObserver<AbxEvent> observer : observers) {
            observer.update(event);
        }
    }

}
