package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;

/**
 * Pairs a repository with one key; no action is bound to it here.
 */
public final class KeyedTask {
    public final DomainRepository service;
    public final String key;

    public KeyedTask(DomainRepository service, String key) {
        this.service = service;
        this.key = key;
    }
}
