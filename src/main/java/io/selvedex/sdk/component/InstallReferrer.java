/*
 * Holds install referrer details for a Context in public mutable fields, and turns Play Install
 * Referrer response codes into debug log lines.
 */
package io.selvedex.sdk.component;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;

public final class InstallReferrer {

    public Context context;

    public String referrer;
    /**
     * -1 marks a time that has not been received; both times keep that value until something
     * assigns them.
     */
    public long referrerClickTime = -1;
    public long installBeginTime = -1;
    public String abxTid;

    public InstallReferrer(Context context) {
        this.context = context;
    }

    /**
     * Only the five listed response codes produce a message. Any other code returns before
     * logging, so an unknown code leaves no trace.
     */
    static void logResponseCode(int responseCode) {
        String message;
        switch (responseCode) {
            case InstallReferrerResponse.SERVICE_DISCONNECTED:
                message = "InstallReferrerResponse : SERVICE_DISCONNECTED";
                break;
            case InstallReferrerResponse.OK:
                message = "InstallReferrerResponse : OK";
                break;
            case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                message = "InstallReferrerResponse : SERVICE_UNAVAILABLE";
                break;
            case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                message = "InstallReferrerResponse : FEATURE_NOT_SUPPORTED";
                break;
            case InstallReferrerResponse.DEVELOPER_ERROR:
                message = "InstallReferrerResponse : DEVELOPER_ERROR";
                break;
            default:
                return;
        }
        AbxLog.d(message, true);
    }
}
