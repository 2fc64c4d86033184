package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.IObserver;

/**
 * The outcome of an operation: a Success with a value or an Error with its cause. The handlers
 * run at once and return this result, so they chain.
 */
public abstract class Result<T> {
    Result() {}

    public abstract boolean isSucceeded();

    public Result<T> onSuccess(IObserver<? super T> action) {
        return this;
    }

    public Result<T> onFailure(IObserver<? super Throwable> action) {
        return this;
    }

    /**
     * Runs after either outcome.
     */
    public Result<T> onComplete(Runnable action) {
        action.run();
        return this;
    }
}
