/*
 * The failed case of Result: keeps the cause, answers isSucceeded with false and passes the cause
 * to onFailure handlers, while onSuccess stays the inherited no-op.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.IObserver;

public final class Error<T> extends Result<T> {
    public final Throwable error;

    /**
     * Private, so instances come only from the two of factories.
     */
    private Error(Throwable error) {
        this.error = error;
    }

    /**
     * The message is the cause's getMessage().
     */
    public static <T> Error<T> of(String message) {
        return new Error<>(new Exception(message));
    }

    public static <T> Error<T> of(Throwable error) {
        return new Error<>(error);
    }

    @Override
    public boolean isSucceeded() {
        return false;
    }

    @Override
    public Result<T> onFailure(IObserver<? super Throwable> action) {
        action.update(error);
        return this;
    }
}
