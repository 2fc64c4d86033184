/*
 * Holds a DomainRepository in a public field that any holder of this object can reassign.
 */
package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;

public final class SessionEndHolder {
    public DomainRepository service;

    public SessionEndHolder(DomainRepository service) {
        this.service = service;
    }
}
