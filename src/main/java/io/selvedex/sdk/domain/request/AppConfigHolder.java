/*
 * Holds a repository reference in a public, reassignable field; it has no behaviour.
 */
package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;

public final class AppConfigHolder {
    public DomainRepository service;

    public AppConfigHolder(DomainRepository service) {
        this.service = service;
    }
}
