/*
 * Registers an in-app click observer and an OS push-enable observer before start, with
 * notifications turned off and in-app messages turned on by the app config. The in-app response
 * comes from a fixture resource whose IMAGE_URL placeholder is replaced with a file URL. The test
 * checks that the push observer is told notifications are off. A purchase event then opens the
 * fixture's modal, and tapping its first dual button sends the observer one map with that button's
 * action.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.Button;

import io.selvedex.sdk.R;
import io.selvedex.sdk.SdkHost;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ObserversTest extends SdkHost {
    @Test
    public void inAppMessageClicksAndTheOsPushStateReachTheirObservers() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/io/selvedex/sdk/inappmessage/response.json")) {
            // The placeholder is replaced before serving, so the campaign's image URL is a file
            // URL rather than a server path.
            server.setInAppMessages(APP_KEY, new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("IMAGE_URL", "file:///nothing.png"));
        }
        server.setAppConfig(APP_KEY, "{\"in_app_message_active\":1}");
        List<HashMap<String, Object>> clicks = new CopyOnWriteArrayList<>();
        List<Boolean> pushEnabled = new CopyOnWriteArrayList<>();
        CoreWrapper.addObserverToInAppMessageClickPostingObservable(clicks::add);
        CoreWrapper.addObserverToOsPushEnableObservable(pushEnabled::add);
        // Notifications are turned off before start, so every state the SDK reports should be
        // false.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        start(APP_KEY);
        // Waiting for the first event makes sure start has run far enough to report the push
        // state.
        events(1, 20);
        assertFalse(pushEnabled.isEmpty());
        // The list is not empty and holds no true, so each value reported was false.
        assertFalse(pushEnabled.contains(true));

        // The dialog can only open once the in-app fetch has reached the server. idle then lets
        // the response be stored.
        await(() -> !server.bodies("/inappmessage").isEmpty(), 20);
        idle();
        CoreWrapper.event("purchase");
        // The main looper is idled inside the poll because the dialog is created by work posted to
        // the main thread.
        await(() -> { shadowOf(Looper.getMainLooper()).idle(); return ShadowDialog.getLatestDialog() != null; }, 20);
        Dialog modal = ShadowDialog.getLatestDialog();
        ((Button) modal.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_dual_first)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A single tap gives one observer call, with id "later", type "close", and isClosed true.
        assertEquals(1, clicks.size());
        assertEquals("later", clicks.get(0).get("actionId"));
        assertEquals("close", clicks.get(0).get("actionType"));
        assertTrue((Boolean) clicks.get(0).get("isClosed"));
    }
}
