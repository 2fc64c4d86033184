package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;

/**
 * Pairs a repository with one push payload, so the repository can store it.
 */
public final class PushDataTask {
    public final DomainRepository service;
    public final String key;

    public PushDataTask(DomainRepository service, String key) {
        this.service = service;
        this.key = key;
    }
}
