/*
 * Builds a device request whose body holds just the platform and device id, with no common block,
 * and whose path is ApiEndpoints.DEVICE_REQUEST_PATH formatted with key.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.ApiEndpoints;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceRequest implements ApiRequest {
    private String platform;
    private String deviceId;
    private String key;

    public DeviceRequest(String platform, String deviceId, String key) {
        this.platform = platform;
        this.deviceId = deviceId;
        this.key = key;
    }

    @Override
    public final String getPath() {
        return String.format(ApiEndpoints.DEVICE_REQUEST_PATH, this.key);
    }

    @Override
    public final JSONObject getJson() {
        try {
            JSONObject json = new JSONObject();
            // A null platform or deviceId removes its key, since org.json's put drops null values,
            // so the body can even be empty.
            json.put("platform", this.platform);
            json.put("device_id", this.deviceId);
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
