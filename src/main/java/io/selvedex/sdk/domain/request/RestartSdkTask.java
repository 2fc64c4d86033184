package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

/**
 * Defers an SDK restart for one user until run() is called.
 */
public final class RestartSdkTask {
    private final DomainRepository service;
    private final String key;

    public RestartSdkTask(DomainRepository service, String key) {
        this.service = service;
        this.key = key;
    }

    /**
     * Every call queries again; nothing is memoised.
     */
    public final Result<Empty> run() {
        return service.restartSdk(key);
    }
}
