/*
 * Checks the two log outputs. An observer set with AbxLog.setLogObserver receives each SDK line as
 * a level and a message. Lines reach Android's log under the tag abxrm only when a package named
 * AbxLog.DEBUG_APP is installed, and the first such line is then "QA MODE!".
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import io.selvedex.sdk.SdkHost;
import io.selvedex.sdk.component.AbxLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LogTest extends SdkHost {
    @Test
    public void theLogObserverGetsTheSdksLinesAndNothingGoesToLogWithoutTheDebugApp() throws Exception {
        // A copy-on-write list is used because the observer may be called from SDK threads while
        // the test reads it.
        List<String> lines = new CopyOnWriteArrayList<>();
        AbxLog.setLogObserver((level, message) -> lines.add(level + " " + message));
        start(APP_KEY);
        idle();
        // The observer is set through a static call, so it is cleared before the checks to keep it
        // from feeding later tests.
        AbxLog.setLogObserver(null);
        assertTrue(lines.contains("3 Result of initializing Selvedex SDK : Success"));
        // Without the debug package nothing is written under the abxrm tag, even though the
        // observer received lines.
        assertTrue(ShadowLog.getLogsForTag("abxrm").isEmpty());
    }

    @Test
    public void withTheDebugAppInstalledTheSdkLogsToLog() throws Exception {
        PackageInfo debugApp = new PackageInfo();
        debugApp.packageName = AbxLog.DEBUG_APP;
        // Robolectric's package manager is told the debug package is installed before start, so
        // the SDK sees it when it starts.
        shadowOf(app.getPackageManager()).installPackage(debugApp);
        start(APP_KEY);
        idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("abxrm");
        // "QA MODE!" is the first line logged under the tag.
        assertEquals("QA MODE!", logs.get(0).msg);
        assertTrue(logs.stream().anyMatch(item -> item.msg.equals("Result of initializing Selvedex SDK : Success")));
    }
}
