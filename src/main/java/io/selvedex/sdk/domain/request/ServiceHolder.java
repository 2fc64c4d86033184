/*
 * Holds a repository in a public final field, fixed at construction; it has no behaviour.
 */
package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;

public final class ServiceHolder {
    public final DomainRepository service;

    public ServiceHolder(DomainRepository service) {
        this.service = service;
    }
}
