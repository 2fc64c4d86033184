package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

/**
 * Defers one keyed repository query until run() is called.
 */
public final class KeyedQueryTask {
    private final DomainRepository service;
    private final String key;

    public KeyedQueryTask(DomainRepository service, String key) {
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
