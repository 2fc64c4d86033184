/*
 * The successful case of Result: keeps the value, answers isSucceeded with true and passes the
 * value to onSuccess handlers, while onFailure stays the inherited no-op.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.IObserver;

public final class Success<T> extends Result<T> {
    public final T value;

    private Success(T value) {
        this.value = value;
    }

    public static <T> Success<T> of(T value) {
        return new Success<>(value);
    }

    /**
     * Uses the one shared Empty instance for results that carry no value.
     */
    public static Success<Empty> empty() {
        return new Success<>(Empty.INSTANCE);
    }

    @Override
    public boolean isSucceeded() {
        return true;
    }

    @Override
    public Result<T> onSuccess(IObserver<? super T> action) {
        action.update(value);
        return this;
    }
}
