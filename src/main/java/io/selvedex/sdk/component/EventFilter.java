package io.selvedex.sdk.component;

import io.selvedex.sdk.domain.model.AbxEvent;

/**
 * The app's event filter: a filtered event is not logged.
 */
public interface EventFilter {
    boolean isFiltered(AbxEvent event);

    boolean isFilteredEventName(String eventName);
}
