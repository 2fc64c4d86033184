/*
 * A small optional-value holder: each method branches on whether the wrapped value is non-null.
 * Because presence is just value != null, of(null) behaves exactly like empty().
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.domain.function.SdkFunction;
import io.selvedex.sdk.domain.function.SdkSupplier;

import java.util.Objects;

public final class Maybe<T> {
    @SuppressWarnings("rawtypes")
    private static final Maybe<?> EMPTY = new Maybe();

    private final T value;

    private Maybe() {
        this.value = null;
    }

    private Maybe(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static<T> Maybe<T> empty() {
        // One shared instance serves every type. The unchecked cast works because an empty Maybe
        // never hands out a value.
        return (Maybe<T>) EMPTY;
    }

    public static <T> Maybe<T> of(T value) {
        return new Maybe<>(value);
    }

    public static <T> Maybe<T> ofNullable(T value) {
        return value == null ? empty() : of(value);
    }

    private boolean isPresent() {
        return value != null;
    }

    @SuppressWarnings("unchecked")
    public <U> Maybe<U> map(SdkFunction<? super T, ? extends U> mapper) {
        Objects.requireNonNull(mapper);
        if (!isPresent()) {
            return (Maybe<U>) Maybe.empty();
        } else {
            // ofNullable turns a null mapper result into empty, so a chain of map calls stops
            // producing values once any step returns null.
            return Maybe.ofNullable(mapper.apply(value));
        }
    }

    public T orElse(T other) {
        return isPresent() ? value : other;
    }

    public T orElseGet(SdkSupplier<? extends T> other) {
        // The supplier runs only when the value is absent, so a costly fallback is never computed
        // otherwise.
        return isPresent() ? value : other.get();
    }

    public void ifPresent(IObserver<? super T> action) {
        if (value != null) {
            action.update(value);
        }
    }
}
