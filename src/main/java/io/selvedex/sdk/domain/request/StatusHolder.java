package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;

/**
 * service is public and non-final, so callers may swap the repository after construction.
 */
public final class StatusHolder {
    public DomainRepository service;

    public StatusHolder(DomainRepository service) {
        this.service = service;
    }
}
