/*
 * Builds the fixture for each Robolectric test that drives a Detector: a local audio API server
 * that knows one app key and secret, the system property that points the library at it, the
 * application, and a fresh Detector, with everything shut down after the test. Tests call
 * createService before binding so that bindService reaches a real DetectorService binder. They
 * then call startMode, or init and start followed by deliverStart, because Robolectric only
 * records startService intents and the test must hand them to the service itself. Listener
 * callbacks land in thread-safe lists that tests poll through await, which keeps the main looper
 * running in the meantime.
 */
package com.torvemex.afplib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.torvemex.afplib.server.AudioApiServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Plays the Android host for Detector: the service, its binding and start, the server. */
public abstract class DetectorHost {
    /**
     * Records callbacks as the strings "connected", "disconnected", "update " plus a code and
     * "error " plus a code, and tests match these strings exactly; copy-on-write lists let the
     * test thread read them while callbacks append.
     */
    static class Listener implements ISoriListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<DetectResponse> detected = new CopyOnWriteArrayList<>();
        /**
         * Holds the latest pipe handed to the app; tests compare it by identity to see that a
         * restart or new buffer params produced a new pipe.
         */
        volatile ParcelFileDescriptor input;
        public void onConnected() { events.add("connected"); }
        public void onDisconnected() { events.add("disconnected"); }
        public void onReceiveInputStream(ParcelFileDescriptor fd) { input = fd; }
        public void onUpdateResult(int result) { events.add("update " + result); }
        public void onError(int error) { events.add("error " + error); }
        public void onDetected(DetectResponse response) { detected.add(response); }
    }

    AudioApiServer server;
    Application app;
    ServiceController<DetectorService> service;
    Detector detector;
    Listener listener = new Listener();

    @Before
    public void setUp() throws Exception {
        server = new AudioApiServer();
        server.addApp("app-1", "secret-1");
        System.setProperty("afplib.api.url", server.url());
        app = RuntimeEnvironment.getApplication();
        detector = new Detector();
        // Detector's settings are static and outlive a test
        Detector.setAudioBufferParams(-1, -1, -1);
    }

    @After
    public void tearDown() {
        // Null when the test never called createService.
        if (service != null) service.destroy();
        server.stop();
    }

    /** The host's part: create the service and hand its binder to bindService. */
    void createService() {
        service = Robolectric.buildService(DetectorService.class).create();
        // Registering the binder from onBind makes bindService for this component connect to the
        // service built above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DetectorService.class), service.get().onBind(null));
    }

    /** The host's part of startService: deliver the start intent the app sent. */
    void deliverStart() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()).getExtras() == null) {
            // bindService intents are recorded here too
        }
        // Runs onStartCommand with flags 0 and start id 1, as the system would after startService.
        service.withIntent(started).startCommand(0, 1);
    }

    void startMode() {
        Detector.init("app-1", "secret-1");
        detector.start(app);
        deliverStart();
    }

    /**
     * Each of up to 500 rounds advances the main looper by 100 ms of simulated time and sleeps 10
     * ms of real time, so background threads progress while posted work drains; the final assert
     * fails the test if the condition never held, roughly 50 simulated seconds in.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
