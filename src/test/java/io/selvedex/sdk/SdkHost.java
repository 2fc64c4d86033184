package io.selvedex.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.server.AnalyticsApiServer;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Android host of the SDK under test: the analytics API stand-in on a free port (the app key
 * APP_KEY known to it), the SDK pointed at it, and an app's start of the SDK. Each event is
 * uploaded as soon as its command has run (count interval 1).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkHost {
    protected static final String APP_KEY = "appkey00000000000000aa";
    protected static final String SECRET_KEY = "secret00000000000000aa";
    protected AnalyticsApiServer server;
    protected Application app;
    protected Activity activity;

    @Before
    public void startServer() throws Exception {
        server = new AnalyticsApiServer();
        server.addApp(APP_KEY);
        app = RuntimeEnvironment.getApplication();
        System.setProperty("selvedex.api.url", server.url());
        CoreWrapper.setServerMode(app);
        CoreWrapper.setCountInterval(1);
    }

    /**
     * The next test starts as a new process would: no session, not in the foreground.
     */
    @After
    public void stopServer() {
        CoreWrapper.stopController();
        server.stop();
        AppState.Instance.getInstance().sessionActive.set(false);
        AppState.Instance.getInstance().foreground.set(false);
    }

    /**
     * Puts a new stand-in, which holds nothing yet, in place of the one running.
     */
    protected void replaceServer() throws Exception {
        server.stop();
        startServer();
    }

    /**
     * What an app does at launch: startController, initialize with its keys, onResume of its
     * first activity.
     */
    protected void start(String appKey) {
        CoreWrapper.startController(app);
        CoreWrapper.initialize(app, appKey, SECRET_KEY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoreWrapper.onResume(activity);
    }

    /**
     * What the Android host does when the app leaves the screen: onPause, and the process is no
     * longer in the foreground.
     */
    protected void toBackground() {
        CoreWrapper.onPause();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    /**
     * Waits until the commands queued so far have run.
     */
    protected void idle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        CoreWrapper.runInBackGroundInOrder(done::countDown);
        if (!done.await(20, TimeUnit.SECONDS)) {
            fail("the SDK's commands did not run");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the server holds at least count events, and returns them.
     */
    protected List<JSONObject> events(int count, long timeoutSeconds) throws InterruptedException {
        await(() -> server.events().size() >= count, timeoutSeconds);
        return server.events();
    }

    protected static List<String> names(List<JSONObject> events) {
        return events.stream().map(e -> e.optString("event_name")).collect(Collectors.toList());
    }

    protected static void await(BooleanSupplier condition, long timeoutSeconds) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutSeconds * 1000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(50);
        }
    }
}
