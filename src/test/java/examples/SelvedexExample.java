package examples;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.server.AnalyticsApiServer;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** io.selvedex as an app uses it: start the SDK, log a session's events, see them reach the analytics API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SelvedexExample {
    @Test
    public void logTheEventsOfASession() throws Exception {
        AnalyticsApiServer server = new AnalyticsApiServer();
        server.addApp("exampleappkey000000001");
        System.setProperty("selvedex.api.url", server.url());

        // The app's part: at launch, in its activity, and when it leaves the screen.
        Application app = RuntimeEnvironment.getApplication();
        CoreWrapper.setServerMode(app);
        CoreWrapper.startController(app);
        CoreWrapper.initialize(app, "exampleappkey000000001", "examplesecretkey000001");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoreWrapper.onResume(activity);
        CoreWrapper.saveUserProperty(new JSONObject().put("level", 7));
        CoreWrapper.event("purchase", new JSONObject().put("item", "sword").put("price", 300));
        CoreWrapper.postAbxEvent("login");
        CoreWrapper.onPause();

        // The SDK uploads what it holds when the app pauses.
        for (int i = 0; i < 200 && server.events().size() < 4; i++) {
            Thread.sleep(50);
        }
        for (JSONObject event : server.events()) {
            System.out.println(event.getString("group") + ":" + event.getString("event_name") + " "
                    + event.get("param") + " user " + event.get("user_properties"));
        }
        CoreWrapper.stopController();
        server.stop();
        assertEquals(List.of("start_session", "user_property_changed", "purchase", "login"),
                server.events().stream().map(e -> e.optString("event_name")).collect(Collectors.toList()));
    }
}
