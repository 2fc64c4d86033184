package io.selvedex.sdk.component;

import android.content.Context;

/**
 * Holds the install referrer result. The two time fields stay at -1 until a non-zero value
 * arrives.
 */
public final class InstallReferrer {

    public Context context;

    public String referrer;
    public long referrerClickTime = -1;
    public long installBeginTime = -1;
    public String abxTid;

    public InstallReferrer(Context context) {
        this.context = context;
    }

    /**
     * Only codes -1 through 3 are logged. Any other code returns without logging.
     */
    static void logResponseCode(int responseCode) {
        String message;
        switch (responseCode) {
            case -1:
                message = "InstallReferrerResponse : SERVICE_DISCONNECTED";
                break;
            case 0:
                message = "InstallReferrerResponse : OK";
                break;
            case 1:
                message = "InstallReferrerResponse : SERVICE_UNAVAILABLE";
                break;
            case 2:
                message = "InstallReferrerResponse : FEATURE_NOT_SUPPORTED";
                break;
            case 3:
                message = "InstallReferrerResponse : DEVELOPER_ERROR";
                break;
            default:
                return;
        }
        AbxLog.d(message, true);
    }
}
