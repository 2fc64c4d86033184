/*
 * Shows the app-side flow for channel detection: a local server knowing one key pair and a "news"
 * channel, a service the host binds, then init, channel name, bind and start. The test delivers
 * the recorded start intent itself, runs the main looper until a title arrives, then stops,
 * unbinds and stops the server.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.torvemex.afplib.DetectResponse;
import com.torvemex.afplib.Detector;
import com.torvemex.afplib.DetectorService;
import com.torvemex.afplib.ISoriListener;
import com.torvemex.afplib.server.AudioApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** afplib as an app uses it: detect what a live channel is playing, through the audio API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AfplibExample {
    @Test
    public void detectWhatAChannelIsPlaying() throws Exception {
        AudioApiServer server = new AudioApiServer();
        server.addApp("my-app", "my-secret");
        server.setChannel("news", "Evening News");
        // The library reads this property to find the API server, so it is set before any request.
        System.setProperty("afplib.api.url", server.url());

        // The Android host's part: the service exists and answers bindService.
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<DetectorService> service = Robolectric.buildService(DetectorService.class).create();
        // The binder from onBind is what bindService will deliver for this component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DetectorService.class), service.get().onBind(null));

        // The app's part.
        List<String> titles = new CopyOnWriteArrayList<>();
        // Keys and channel are static settings given before start.
        Detector.init("my-app", "my-secret");
        Detector.setChannelName("news");
        Detector detector = new Detector();
        detector.bind(app, new ISoriListener() {
            public void onConnected() { System.out.println("connected"); }
            public void onDisconnected() { }
            public void onReceiveInputStream(ParcelFileDescriptor fd) { }
            public void onUpdateResult(int result) { }
            public void onError(int error) { System.out.println("error " + error); }
            public void onDetected(DetectResponse response) {
                System.out.println("detected: " + response.result.title);
                titles.add(response.result.title);
            }
        });
        detector.start(app);

        // The host delivers the start; its main looper runs until the first detection.
        Intent started;
        // bindService intents are recorded too and carry no extras; the first one with extras is
        // the start.
        while ((started = shadowOf(app).getNextStartedService()).getExtras() == null) { }
        service.withIntent(started).startCommand(0, 1);
        // Up to 300 rounds of 100 ms of looper time, ending as soon as a title has come in.
        for (int i = 0; i < 300 && titles.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        detector.stop();
        detector.unbind(app);
        server.stop();
        // titles.get(0) throws if nothing was detected within the loop.
        assertEquals("Evening News", titles.get(0));
    }
}
