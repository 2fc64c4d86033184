/*
 * Packs an action's id, type, argument and closed flag into a map and hands it to each registered
 * observer on the main thread. One shared instance is reached through SingletonHolder, and callers
 * add observers straight to the public list.
 */
package io.selvedex.sdk.component;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ActionNotifier {
    public List<IObserver<HashMap<String, Object>>> observers = new ArrayList<>();

    private Handler mainHandler;

    private ActionNotifier() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private void notifyObservers(HashMap data) {
        for (IObserver<HashMap<String, Object>> observer : observers) {
            observer.update(data);
        }
    }

    public final void postAction(String actionId, String actionType, String actionArg, boolean isClosed) {
        HashMap data = new HashMap();
        data.put("actionId", actionId);
        data.put("actionType", actionType);
        data.put("actionArg", actionArg);
        data.put("isClosed", isClosed);
        // The map is built on the caller's thread, but the observer list is walked only when the
        // main looper runs the posted task, so observers added before then receive it.
        mainHandler.post(() -> notifyObservers(data));
    }

    public static final class SingletonHolder {
        private static final ActionNotifier instance = new ActionNotifier();

        public static ActionNotifier getInstance() {
            return instance;
        }
    }

}
