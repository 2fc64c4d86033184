/*
 * Holds the one dispatcher in a nested holder class, so it is created on the first getInstance
 * call. The handler runs posted work on the main looper, and observers is a public, replaceable
 * list that DeeplinkDispatchTask walks.
 */
package io.selvedex.sdk.component;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton that hands deferred deeplinks to observers on the main thread.
 */
public final class DeeplinkDispatcher {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public List<IObserver<String>> observers = new ArrayList<>();

    private DeeplinkDispatcher() {}

    public static final class InstanceHolder {
        private static final DeeplinkDispatcher INSTANCE = new DeeplinkDispatcher();

        public static DeeplinkDispatcher getInstance() {
            return INSTANCE;
        }
    }
}
