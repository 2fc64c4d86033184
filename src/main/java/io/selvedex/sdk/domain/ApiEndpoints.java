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
    public static String baseUrl = System.getProperty("selvedex.api.url", "https://api.selvedex.io");

    public static final String EVENTS_PATH = "/events/%s";
    public static final String USER_REQUEST_PATH = "/users/%s";
    public static final String DEVICE_REQUEST_PATH = "/deferred-deeplink/%s";
    public static final String ERASURE_PATH = "/opengdpr_requests";
    public static final String ACTION_HISTORY_QUERY_PATH = "/actionhistory/query";
    public static final String ADID_ACTION_HISTORY_PATH = "/actionhistory/adid/%s/%s";
    public static final String USER_ID_ACTION_HISTORY_PATH = "/actionhistory/userid/%s/%s";
    public static final String IN_APP_MESSAGE_PATH = "/inappmessage";

    /**
     * User-property keys that the SDK itself defines; events carry them under "abx:", others
     * under "c:".
     */
    public static final Collection<String> reservedPropertyKeys =
            Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("user_id")));
    public static final Collection<String> reservedWalterciKeys = Collections.emptySet();

    private ApiEndpoints() {}
}
