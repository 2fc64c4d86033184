package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;

/**
 * service is public and non-final, so it can be replaced after construction.
 */
public final class ResetHolder {
    public DomainRepository service;

    public ResetHolder(DomainRepository service) {
        this.service = service;
    }
}
