/*
 * Checks the Wi-Fi ping loop that sk_ip_port, sk_ping_period_second and sk_ping_version in the app
 * config set up. The SDK registers exactly one network callback. The test drives that callback by
 * hand and counts the pings the test server's ping address receives. Pings start when a network
 * becomes available and stop when it is lost.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import io.selvedex.sdk.SdkHost;
import io.selvedex.sdk.core.data.DataKey;

import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;

public class WifiPingTest extends SdkHost {
    @Test
    public void pingsGoToTheConfiguredAddressAtItsPeriodWhileWifiIsAvailable() throws Exception {
        server.setAppConfig(APP_KEY, "{\"sk_ip_port\":\"" + server.pingAddress()
                + "\",\"sk_ping_period_second\":1,\"sk_ping_version\":1}");
        start(APP_KEY);
        idle();
        Set<ConnectivityManager.NetworkCallback> callbacks =
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks();
        assertEquals(1, callbacks.size());
        Network wifi = ShadowNetwork.newInstance(7);
        callbacks.forEach(callback -> callback.onAvailable(wifi));
        await(() -> server.pings().size() >= 3, 10);
        String gaid = SdkController.getInstance().getConfigStore().getString(DataKey.STRING_GAID, null);
        // Each ping begins with 0001 followed by the GAID held in the config store.
        assertTrue(server.pings().get(0).startsWith("0001" + gaid));

        // Once Wi-Fi is lost, no ping follows.
        callbacks.forEach(callback -> callback.onLost(wifi));
        // The short pause lets any ping already under way arrive before counting. The 2.5-second
        // wait then spans more than two one-second periods with no new ping.
        Thread.sleep(200);
        int sent = server.pings().size();
        Thread.sleep(2500);
        assertEquals(sent, server.pings().size());

        // Wi-Fi connecting three times: three pings at once, then still one per period.
        for (int i = 0; i < 3; i++) {
            callbacks.forEach(callback -> callback.onAvailable(wifi));
        }
        await(() -> server.pings().size() >= sent + 3, 10);
        Thread.sleep(2500);
        // The three reconnects give three pings at once, and over the next 2.5 seconds at most
        // three more arrive, so repeated availability does not stack extra ping schedules.
        assertTrue(server.pings().size() <= sent + 6);
    }
}
