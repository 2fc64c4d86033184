/*
 * Holds the state that DailyFirstOpenTask reads and writes: the data registry, the domain
 * repository, the observer list, the cached day string and the pending-event flag. The task raises
 * its daily_first_open event through notifyObservers, and dispose cancels whatever Timer has been
 * stored in the public timer field.
 */
package io.selvedex.sdk.component.session;

import io.selvedex.sdk.component.CancellableComponent;
import io.selvedex.sdk.component.ComponentRegistry;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.domain.DomainRepository;
import io.selvedex.sdk.domain.model.AbxEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Handles daily first open for a given app and sends the daily first open event.
 */
public final class DailyFirstOpenComponent implements CancellableComponent {

    DataRegistry prefs;
    DomainRepository repository;

    public Timer timer;
    public List<IObserver<AbxEvent>> observers;
    /* package */ Boolean dailyFirstOpenSent;
    /* package */ String lastOpenDate = null;

    /**
     * Registers itself with the ComponentRegistry singleton while still inside the constructor, so
     * the registry can reach it before the caller finishes setting it up.
     */
    public DailyFirstOpenComponent(DataRegistry prefs, DomainRepository repository) {
        this.prefs = prefs;
        this.repository = repository;
        this.observers = new ArrayList<>();
        ComponentRegistry.SingletonHolder.getInstance().register(this);
    }

    /**
     * Observers run in list order on the caller's thread, which for the task is the timer thread.
     */
    public void notifyObservers(AbxEvent event) {
        for (IObserver<AbxEvent> observer : observers) {
            observer.update(event);
        }
    }

    @Override
    public void dispose() {
        // Nulling the field after cancelling makes a second dispose call do nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
