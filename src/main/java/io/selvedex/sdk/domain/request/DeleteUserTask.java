/*
 * Keeps a repository and key from construction. Each run() calls service.deleteUser(key) anew and
 * returns its Result unchanged, so repeated calls reach the repository each time.
 */
package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

/**
 * Defers deleting one user's data until run() is called.
 */
public final class DeleteUserTask {
    private final DomainRepository service;
    private final String key;

    public DeleteUserTask(DomainRepository service, String key) {
        this.service = service;
        this.key = key;
    }

    public final Result<Empty> run() {
        return service.deleteUser(key);
    }
}
