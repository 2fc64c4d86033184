package io.selvedex.sdk.domain.model;

/**
 * The value of a result that carries none.
 */
public final class Empty {
    static final Empty INSTANCE = new Empty();

    private Empty() {}
}
