/*
 * Each run() calls the repository's resetFrequencyCapAsync and returns null, reporting no result
 * to the caller.
 */
package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;

public final class ResetTask {
    private DomainRepository service;

    public ResetTask(DomainRepository service) {
        this.service = service;
    }

    public final Void run() {
        service.resetFrequencyCapAsync();
        return null;
    }
}
