package com.torvemex.afplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DetectorTest {
    static class Listener implements ISoriListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<DetectResponse> detected = new CopyOnWriteArrayList<>();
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
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        server.stop();
    }

    /** The host's part: create the service and hand its binder to bindService. */
    void createService() {
        service = Robolectric.buildService(DetectorService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DetectorService.class), service.get().onBind(null));
    }

    /** The host's part of startService: deliver the start intent the app sent. */
    void deliverStart() {
        Intent started = shadowOf(app).getNextStartedService();
        service.withIntent(started).startCommand(0, 1);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void authStoresTheIssuedTokenAndNoneForAWrongSecret() throws Exception {
        Detector.init("app-1", "wrong");
        Detector.setChannelName("news");
        detector.start(app);
        detector.auth(app, new AuthHandler());
        Thread.sleep(500);
        assertNull(Util.getToken(app));

        Detector.init("app-1", "secret-1");
        detector.start(app);
        detector.auth(app, new AuthHandler());
        await(() -> Util.getToken(app) != null);
    }

    @Test
    public void bindConnectsAndUnbindStopsDelivery() throws Exception {
        createService();
        detector.bind(app, listener);
        await(() -> listener.events.contains("connected"));
        detector.unbind(app);
        app.sendBroadcast(new Intent(DetectorService.NOTIFY_ERROR));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("connected"), listener.events);
    }

    void startChannel(String channel) {
        Detector.init("app-1", "secret-1");
        Detector.setChannelName(channel);
        detector.start(app);
        deliverStart();
    }

    String lastTitle() {
        DetectResponse last = listener.detected.get(listener.detected.size() - 1);
        return last.result != null ? last.result.title : null;
    }

    @Test
    public void channelDetectionFollowsTheChannelUntilStopped() throws Exception {
        server.setChannel("news", "Evening News");
        server.setChannel("music", "Top Song");
        createService();
        detector.bind(app, listener);
        startChannel("news");
        await(() -> !listener.detected.isEmpty() && "Evening News".equals(lastTitle()));
        assertTrue(detector.isRunning());
        assertEquals(Const.ERROR_NO_ERROR, detector.getLastError());

        startChannel("music");
        await(() -> "Top Song".equals(lastTitle()));
        detector.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(detector.isRunning());
        String session = Util.getDeviceId(app);
        Thread.sleep(300);
        int queries = server.queries(session).size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(300);
        assertEquals(queries, server.queries(session).size());

        detector.clearState();
        await(() -> server.queries(session).isEmpty());
    }

    @Test
    public void startNeedsKeysAndRequestGenerateNeedsThePassiveStream() throws Exception {
        createService();
        detector.bind(app, listener);
        await(() -> listener.events.contains("connected"));
        Detector.init("", "");
        Detector.setChannelName("news");
        assertThrows(InvalidKeyException.class, () -> detector.start(app));
        assertThrows(IllegalStateException.class, () -> detector.requestGenerate(1000));
    }
}
