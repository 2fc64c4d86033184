package io.selvedex.sdk.component;

/**
 * Lazy holder using double-checked locking on a volatile field. Once a value is cached, the
 * supplier is not called again.
 */
public final class LazyValue<T> implements ThrowingSupplier<T, ComponentProvider.ComponentException> {

    private ThrowingSupplier<? extends T, ComponentProvider.ComponentException> supplier;
    private volatile T value;

    private LazyValue(ThrowingSupplier<? extends T, ComponentProvider.ComponentException> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyValue<T> of(ThrowingSupplier<? extends T, ComponentProvider.ComponentException> supplier) {
        return new LazyValue<>(supplier);
    }

    @Override
    public T get() throws ComponentProvider.ComponentException {
        T result = value;
        // The first read skips the lock once a value is cached. The second read inside the lock
        // stops two threads from both running the supplier.
        if (result == null) {
            //noinspection SynchronizeOnThis
            synchronized (this) {
                result = value;
                if (result == null) {
                    value = result = supplier.get();
                    // Dropping the supplier releases whatever it captured. A null result is not
                    // cached, so the supplier is kept for the next call.
                    if (result != null) {
                        supplier = null;
                    }
                }
            }
        }

        return result;
    }
}
