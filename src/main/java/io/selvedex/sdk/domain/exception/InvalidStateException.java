package io.selvedex.sdk.domain.exception;

/**
 * Thrown by a command that needs an initialized SDK.
 */
public final class InvalidStateException extends DomainException {
    public InvalidStateException() {
        super("called before init");
    }
}
