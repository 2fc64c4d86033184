/*
 * Checks that setServerMode rewrites the static URLs in ApiEndpoints from the application's
 * manifest meta-data, which getServerMode and getRegion read. With no meta-data the production
 * host is used; server mode 1 with region jp switches to the regional test host.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import io.selvedex.sdk.domain.ApiEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerModeTest {
    @Test
    public void theManifestsServerModeAndRegionPickTheApiHost() {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared so the first assertion sees the host chosen without that system property.
        System.clearProperty("selvedex.api.url");
        CoreWrapper.setServerMode(app);
        assertEquals("https://api.selvedex.io/config/%s", ApiEndpoints.APP_CONFIG_URL_FORMAT);

        Bundle metaData = new Bundle();
        metaData.putInt("SelvedexServerMode", 1);
        metaData.putString("DfnRegion", "jp");
        // The meta-data goes on the shadow package info so the getters and setServerMode read it.
        // setServerMode has to be called again before the URLs change.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        assertEquals(1, CoreWrapper.getServerMode(app));
        assertEquals("jp", CoreWrapper.getRegion(app));
        CoreWrapper.setServerMode(app);
        assertEquals("https://api-test-jp.selvedex.io/config/%s", ApiEndpoints.APP_CONFIG_URL_FORMAT);
        assertEquals("https://api-test-jp.selvedex.io/actionhistory/query", ApiEndpoints.ACTION_HISTORY_SYNC_URL);
    }
}
