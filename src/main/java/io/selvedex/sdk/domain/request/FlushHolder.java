/*
 * Holds a repository reference in a public, mutable field, with no behaviour.
 */
package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;

public final class FlushHolder {
    public DomainRepository service;

    public FlushHolder(DomainRepository service) {
        this.service = service;
    }
}
