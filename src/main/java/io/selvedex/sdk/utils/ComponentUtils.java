package io.selvedex.sdk.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.domain.model.SdkState;
import io.selvedex.sdk.registry.DataRegistry;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class ComponentUtils {
    private static final String DEEPLINK_CONSUMED = "abx_deeplink_consumed";

    private ComponentUtils() {}

    public static boolean isForegroundProcess(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * Cleanup is due once the app's process has left the foreground.
     */
    public static boolean needsCleanup(Context context) {
        return !isForegroundProcess(context);
    }

    /**
     * An http(s) link on a host whose first label is the app key.
     */
    public static boolean isAppLink(Uri uri, String appKey) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return appKey != null && host != null && ("http".equals(scheme) || "https".equals(scheme))
                && host.startsWith(appKey + ".");
    }

    /**
     * True for a link not yet handled that carries abx_tid or abx_tracker_id, or is an app link.
     */
    public static boolean hasDeeplinkParameter(Intent intent, DataRegistry registry) {
        Uri uri = getDeeplinkUri(intent);
        if (uri == null || !uri.isHierarchical() || intent.getBooleanExtra(DEEPLINK_CONSUMED, false)) {
            return false;
        }
        return uri.getQueryParameter("abx_tid") != null || uri.getQueryParameter("abx_tracker_id") != null
                || isAppLink(uri, registry.getString(DataKey.STRING_APPKEY, null));
    }

    public static boolean hasDeeplinkParameter(Activity activity, DataRegistry registry) {
        return activity != null && hasDeeplinkParameter(activity.getIntent(), registry);
    }

    public static Uri getDeeplinkUri(Intent intent) {
        return intent == null ? null : intent.getData();
    }

    public static Uri getDeeplinkUri(Activity activity) {
        return activity == null ? null : getDeeplinkUri(activity.getIntent());
    }

    /**
     * After this, hasDeeplinkParameter no longer reports the activity's link.
     */
    public static void markDeeplinkConsumed(Activity activity, DataRegistry registry) {
        if (activity != null && activity.getIntent() != null) {
            activity.getIntent().putExtra(DEEPLINK_CONSUMED, true);
        }
    }

    /**
     * The deeplink attributes that DeeplinkValidator reads: the link as abx:deeplink_payload and
     * its abx_tid as abx:deeplink_adkey.
     */
    public static Map<String, Object> parseQueryParameters(String link) {
        Map<String, Object> params = new HashMap<>();
        params.put("abx:deeplink_payload", link);
        Uri uri = Uri.parse(link);
        if (uri.isHierarchical() && uri.getQueryParameter("abx_tid") != null) {
            params.put("abx:deeplink_adkey", uri.getQueryParameter("abx_tid"));
        }
        return params;
    }

    /**
     * JSONObject.NULL for null, so that a put keeps the key.
     */
    public static Object toJsonValue(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * A format in UTC with ASCII digits.
     */
    public static SimpleDateFormat createDateFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Lowercase hex of the HMAC-SHA256 of data under key.
     */
    public static String sign(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True once the user asked to be forgotten. While the server has not confirmed that request,
     * onUnsynced runs so that it can be sent again.
     */
    public static boolean isGdprForgetMe(DataRegistry registry, Runnable onUnsynced) {
        if (registry.getLong(DataKey.LONG_GDPR_FORGETME, 0) != 1) {
            return false;
        }
        if (!isGdprSynced(registry)) {
            onUnsynced.run();
        }
        return true;
    }

    public static boolean isGdprSynced(DataRegistry registry) {
        return registry.getLong(DataKey.LONG_GDPR_FORGETME_SERVER_SYNC, 0) == 1;
    }

    /**
     * True when the user asked to be forgotten (see isGdprForgetMe) or a user-data delete stopped
     * the SDK.
     */
    public static boolean isDisabled(DataRegistry registry, Runnable onUnsynced) {
        return isGdprForgetMe(registry, onUnsynced) || registry.getBoolean(DataKey.BOOLEAN_IS_SDK_STOPPED);
    }

    public static boolean isDisabled(DataRegistry registry) {
        return isDisabled(registry, () -> {
        });
    }

    /**
     * The server's config paused the SDK.
     */
    public static boolean isPaused(DataRegistry registry) {
        return registry.getLong(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, 0) == 1;
    }

    /**
     * The server's config stopped the SDK.
     */
    public static boolean isAllStopped(DataRegistry registry) {
        return registry.getLong(DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, 0) == 1;
    }

    public static boolean isPausedOrStopped(DataRegistry registry) {
        return isPaused(registry) || isAllStopped(registry);
    }

    /**
     * Read from the stop flag and its server flag. While stopped, the server flag says whether the
     * delete reached the server; once restarted, it is set while the restart has not.
     */
    public static SdkState getSdkState(DataRegistry registry) {
        boolean stopped = registry.getBoolean(DataKey.BOOLEAN_IS_SDK_STOPPED);
        boolean serverFlag = registry.getBoolean(DataKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC);
        if (stopped) {
            return serverFlag ? SdkState.DELETE_SYNCED : SdkState.DELETE_NOT_SYNCED;
        }
        return serverFlag ? SdkState.INIT_RESTART_NOT_SYNCED : SdkState.RESTART_SYNCED;
    }
}
