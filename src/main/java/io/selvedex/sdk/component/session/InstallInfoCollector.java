/*
 * Gathers install attribution values for the first open. It blocks until the install referrer
 * listener counts down a latch, then reads the click time, install start, referrer and click key
 * from the InstallReferrer object. It adds the package's first install time and the current time,
 * both in epoch seconds, and returns a new map on each call.
 */
package io.selvedex.sdk.component.session;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.installreferrer.api.InstallReferrerClient;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.InstallReferrer;
import io.selvedex.sdk.component.InstallReferrerListener;
import io.selvedex.sdk.registry.DataRegistry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Collects install attributes for first open.
 */
public final class InstallInfoCollector {

    public Context context;
    public DataRegistry prefs;

    public InstallInfoCollector(DataRegistry prefs, Context context) {
        this.prefs = prefs;
        this.context = context;
    }

    /**
     * Waits for the install referrer, then builds and returns install attributes.
     */
    public Map<String, Object> buildInstallAttributes() {
        InstallReferrer installReferrer = new InstallReferrer(context);
        try {
            InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(installReferrer.context).build();
            CountDownLatch latch = new CountDownLatch(1);
            referrerClient.startConnection(new InstallReferrerListener(installReferrer, referrerClient, latch));
            // await has no timeout, so the calling thread blocks until the listener counts the
            // latch down. If building or connecting throws, the wait is skipped and the referrer
            // fields keep whatever values InstallReferrer already holds.
            latch.await();
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        Map<String, Object> map = new HashMap<>();
        map.put("abx:market_install_btn_clicked", installReferrer.referrerClickTime);
        map.put("abx:app_install_start", installReferrer.installBeginTime);
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long firstInstallTime = packageInfo.firstInstallTime;
            // firstInstallTime is in milliseconds; dividing by 1000 and casting to int gives
            // seconds, so 5,500 ms becomes 5.
            map.put("abx:app_install_completed", (int)(firstInstallTime / 1000));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the completion time is reported as 0.
            map.put("abx:app_install_completed", 0);
        }
        map.put("abx:referrer", installReferrer.referrer);
        map.put("abx:app_first_open", (int) (System.currentTimeMillis() / 1000));
        map.put("abx:click_adkey", installReferrer.abxTid);

        return map;
    }
}
