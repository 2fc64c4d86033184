/*
 * Sets up device state through Robolectric before start: a carrier name, an active Wi-Fi
 * connection, a sticky battery broadcast and the 24-hour time setting. It then checks that the
 * first start_session carries them in common.device_info, alongside the app key and package name.
 * Sending the app to the background produces an end_session with the same session id.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import io.selvedex.sdk.SdkHost;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class LifecycleTest extends SdkHost {
    @Test
    public void aResumeStartsASessionWithTheDeviceAndAppDataAndAPauseEndsIt() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("carrier-a");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The battery intent is sticky, so the SDK can read it at start without having been
        // registered when it was sent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 74)
                .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        start(APP_KEY);
        JSONObject started = events(1, 20).get(0);
        assertEquals("start_session", started.getString("event_name"));
        // A first run with no earlier data gives open type first_open.
        assertEquals("string:first_open", started.getJSONObject("param").getString("abx:open_type"));
        JSONObject common = started.getJSONObject("common");
        assertEquals(APP_KEY, common.getString("appkey"));
        assertEquals(app.getPackageName(), common.getString("package_name"));
        JSONObject device = common.getJSONObject("device_info");
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals("carrier-a", device.getString("carrier"));
        assertEquals("wifi", device.getString("network"));
        // The level is reported as a percentage of the scale: 74 out of 200 gives 37.
        assertEquals(37, device.getInt("batt_l"));
        // The charging status given in the broadcast becomes batt_c true.
        assertTrue(device.getBoolean("batt_c"));
        // The TIME_12_24 setting "24" is sent as the number 24.
        assertEquals(24, device.getInt("device_time_type"));

        // end_session follows a minute after the pause, unless the app comes back first.
        toBackground();
        // The 90-second wait leaves room for the delay before end_session, and the second event
        // must be that end.
        JSONObject ended = events(2, 90).get(1);
        assertEquals("end_session", ended.getString("event_name"));
        assertEquals(started.getString("session_id"), ended.getString("session_id"));
    }
}
