/*
 * Runs a throwing supplier and turns any exception into an empty Maybe. A null result also ends up
 * empty, because Maybe treats a null value as absent.
 */
package io.selvedex.sdk.component;

public final class SafeSupplier<T, E extends Exception> {
    private final ThrowingSupplier<T, E> supplier;

    private SafeSupplier(ThrowingSupplier<T, E> supplier) {
        this.supplier = supplier;
    }

    private Maybe<T> invoke() {
        try {
            return Maybe.of(this.supplier.get());
        } catch (Exception e) {
            // Ignore exception
        }
        return Maybe.empty();
    }

    public static <T, E extends Exception> Maybe<T> attempt(ThrowingSupplier<T, E> supplier) {
        return new SafeSupplier<>(supplier).invoke();
    }

}
