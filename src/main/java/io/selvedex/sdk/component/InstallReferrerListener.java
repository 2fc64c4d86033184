/*
 * Handles the result of connecting an InstallReferrerClient. On OK, it copies the referrer string,
 * the abx_tid query parameter inside it, and the click and install-begin times into the shared
 * InstallReferrer. Any other response code is only logged. In both cases it ends the connection
 * and then releases the latch. The latch is counted down only after the fields are written, so a
 * thread released from await sees the new values.
 */
package io.selvedex.sdk.component;

import android.net.Uri;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Both callbacks count the latch down, so a thread waiting on it is released on success, on
 * failure and on disconnect.
 */
public final class InstallReferrerListener implements InstallReferrerStateListener {
    final InstallReferrer installReferrer;
    final InstallReferrerClient client;
    final CountDownLatch latch;

    public InstallReferrerListener(InstallReferrer installReferrer, InstallReferrerClient client, CountDownLatch countDownLatch) {
        this.installReferrer = installReferrer;
        this.client = client;
        this.latch = countDownLatch;
    }

    @Override
    public final void onInstallReferrerServiceDisconnected() {
        InstallReferrer.logResponseCode(InstallReferrerResponse.SERVICE_DISCONNECTED);
        // A disconnect only logs and releases the latch; it does not end the connection or change
        // any InstallReferrer field.
        this.latch.countDown();
    }

    @Override
    public final void onInstallReferrerSetupFinished(int responseCode) {
        // A failed setup is logged and still falls through to endConnection and countDown below.
        if (responseCode != InstallReferrerResponse.OK) {
            InstallReferrer.logResponseCode(responseCode);
        } else {
            try {
                // This call goes to the install referrer service and can throw RemoteException. In
                // that case the error is logged, the fields keep their values, and the latch is
                // still released.
                ReferrerDetails response = this.client.getInstallReferrer();
                if (response != null) {
                    // The raw referrer string is stored even when it holds no abx_tid.
                    this.installReferrer.referrer = response.getInstallReferrer();
                    if (!(CommonUtils.isNullOrEmpty(this.installReferrer.referrer))) {
                        try {
                            // The referrer is a bare query string, so a fixed scheme and host are
                            // prefixed to let Uri parse it. For example, "abx_tid=x1&utm_source=y"
                            // gives abx_tid "x1".
                            String abxTid = Uri.parse("http://referrer.example?" + this.installReferrer.referrer).getQueryParameter("abx_tid");
                            // A missing or empty abx_tid leaves abxTid as it was.
                            if (!(CommonUtils.isNullOrEmpty(abxTid))) {
                                this.installReferrer.abxTid = abxTid;
                            }
                        } catch (Exception e) {
                            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                        }
                    }
                    long referrerClickTime = response.getReferrerClickTimestampSeconds();
                    // Zero is treated as absent and leaves the -1 default in place.
                    if (referrerClickTime != 0) {
                        this.installReferrer.referrerClickTime = referrerClickTime;
                    }
                    // Follows the same rule as the click time: a zero install-begin time is not
                    // stored.
                    long installBeginTime = response.getInstallBeginTimestampSeconds();
                    if (installBeginTime != 0) {
                        this.installReferrer.installBeginTime = installBeginTime;
                    }
                }
            } catch (RemoteException e2) {
                AbxLog.e(Arrays.toString(e2.getStackTrace()), true);
            }
        }
        // Ending the connection before counting down means the client is released on every path
        // through this method before the waiting thread resumes.
        this.client.endConnection();
        this.latch.countDown();
    }
}
