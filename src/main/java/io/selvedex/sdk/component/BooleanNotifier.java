/*
 * Holds one process-wide list of Boolean observers reached through SingletonHolder. Nothing here
 * notifies them, so the holder of the instance walks the public list itself.
 */
package io.selvedex.sdk.component;

import java.util.ArrayList;
import java.util.List;

public final class BooleanNotifier {
    public List<IObserver<Boolean>> observers = new ArrayList<>();

    private BooleanNotifier() {}

    public static final class SingletonHolder {
        private static final BooleanNotifier instance = new BooleanNotifier();

        public static BooleanNotifier getInstance() {
            return BooleanNotifier.SingletonHolder.instance;
        }
    }
}
