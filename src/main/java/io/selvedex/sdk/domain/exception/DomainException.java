package io.selvedex.sdk.domain.exception;

/**
 * A command that the SDK's current state refuses.
 */
public class DomainException extends RuntimeException {
    public DomainException(String message) {
        super(message);
    }
}
