/*
 * Hands each submitted event to the repository's logEvent and returns null to fit a Void result;
 * one instance can submit many events.
 */
package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;
import io.selvedex.sdk.domain.model.AbxEvent;

public final class EventSubmitTask {
    private DomainRepository service;

    public EventSubmitTask(DomainRepository service) {
        this.service = service;
    }

    public final Void submit(AbxEvent event) {
        service.logEvent(event);
        return null;
    }
}
