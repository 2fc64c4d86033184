/*
 * Gathers the request-wide context (request time, device identity and details, app and SDK
 * identifiers) and serialises it to one JSON object, nesting identity and device info through
 * their own getJson. ActionHistoryRequest and ActionRequest put the result under "common".
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class CommonInfo implements IDataModel {
    public final String requestDatetime;
    public final DeviceIdentity identity;
    /**
     * The reference is final, but DeviceInfo's fields are public and mutable, so the JSON reflects
     * their values at the moment getJson runs.
     */
    public final DeviceInfo deviceInfo;
    public final String packageName;
    public final String appKey;
    public final String apiVersion;
    public final String sdkVersion;
    public final String installer;
    public final String appVersion;
    public final String buildId;

    public CommonInfo(String requestDatetime, DeviceIdentity identity, DeviceInfo deviceInfo, String packageName, String appKey, String apiVersion, String sdkVersion, String installer, String appVersion, String buildId) {
        this.requestDatetime = requestDatetime;
        this.identity = identity;
        this.deviceInfo = deviceInfo;
        this.packageName = packageName;
        this.appKey = appKey;
        this.apiVersion = apiVersion;
        this.sdkVersion = sdkVersion;
        this.installer = installer;
        this.appVersion = appVersion;
        this.buildId = buildId;
    }

    @Override
    public final JSONObject getJson() {
        try {
            JSONObject json = new JSONObject();
            // org.json's put removes a key when given null, so any null String field, such as
            // installer, is left out instead of being sent as JSON null.
            json.put("request_datetime", this.requestDatetime);
            // identity and deviceInfo must be non-null, or this throws NullPointerException before
            // any JSON is returned.
            json.put("identity", this.identity.getJson());
            json.put("device_info", this.deviceInfo.getJson());
            json.put("package_name", this.packageName);
            json.put("appkey", this.appKey);
            json.put("api_version", this.apiVersion);
            json.put("sdk_version", this.sdkVersion);
            json.put("installer", this.installer);
            json.put("app_version", this.appVersion);
            json.put("build_id", this.buildId);
            return json;
        } catch (JSONException exception) {
            throw sneakyThrow(exception);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
