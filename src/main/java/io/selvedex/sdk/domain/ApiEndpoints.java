package io.selvedex.sdk.domain;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Where the analytics API lives. Request paths are appended to baseUrl, which the system property
 * "selvedex.api.url" sets. A path's "%s" parts are filled by the request: the app key, or the
 * identifier and then the app key.
 */
public final class ApiEndpoints {
    public static String baseUrl;
    public static String APP_CONFIG_URL_FORMAT;
    public static String IN_APP_MESSAGE_URL;
    public static String ACTION_HISTORY_SYNC_URL;

    static {
        setServerMode(0, "");
    }

    /**
     * Picks the API base URL: the "selvedex.api.url" property when set, else the live (mode 0) or
     * test server, in the region when one is given.
     */
    public static void setServerMode(int serverMode, String region) {
        String host = (serverMode == 0 ? "api" : "api-test") + (region == null || region.isEmpty() ? "" : "-" + region);
        baseUrl = System.getProperty("selvedex.api.url", "https://" + host + ".selvedex.io");
        APP_CONFIG_URL_FORMAT = baseUrl + "/config/%s";
        IN_APP_MESSAGE_URL = baseUrl + IN_APP_MESSAGE_PATH;
        ACTION_HISTORY_SYNC_URL = baseUrl + ACTION_HISTORY_QUERY_PATH;
    }

    public static final String EVENTS_PATH = "/events/%s";
    public static final String USER_REQUEST_PATH = "/users/%s";
    public static final String DEVICE_REQUEST_PATH = "/deferred-deeplink/%s";
    public static final String ERASURE_PATH = "/opengdpr_requests";
    public static final String ACTION_HISTORY_QUERY_PATH = "/actionhistory/query";
    public static final String IN_APP_MESSAGE_PATH = "/inappmessage";
    public static final String ADID_ACTION_HISTORY_PATH = "/actionhistory/adid/%s/%s";
    public static final String USER_ID_ACTION_HISTORY_PATH = "/actionhistory/userid/%s/%s";

    /**
     * User-property keys that the SDK itself defines; events carry them under "abx:", others
     * under "c:".
     */
    public static final Collection<String> reservedPropertyKeys =
            Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("user_id")));
    public static final Collection<String> reservedWalterciKeys = Collections.emptySet();

    private ApiEndpoints() {}
}
