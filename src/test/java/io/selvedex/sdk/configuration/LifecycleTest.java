package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import io.selvedex.sdk.SdkHost;

import org.json.JSONObject;
import org.junit.Test;

public class LifecycleTest extends SdkHost {
    @Test
    public void aResumeStartsASessionWithTheDeviceAndAppDataAndAPauseEndsIt() throws Exception {
        start(APP_KEY);
        JSONObject started = events(1, 20).get(0);
        assertEquals("start_session", started.getString("event_name"));
        assertEquals("string:first_open", started.getJSONObject("param").getString("abx:open_type"));
        JSONObject common = started.getJSONObject("common");
        assertEquals(APP_KEY, common.getString("appkey"));
        assertEquals(app.getPackageName(), common.getString("package_name"));
        assertEquals(Build.MODEL, common.getJSONObject("device_info").getString("model"));

        // end_session follows a minute after the pause, unless the app comes back first.
        toBackground();
        JSONObject ended = events(2, 90).get(1);
        assertEquals("end_session", ended.getString("event_name"));
        assertEquals(started.getString("session_id"), ended.getString("session_id"));
    }
}
