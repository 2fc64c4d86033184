/*
 * Builds a user-level request of type delete, restart or initialize, posted to
 * ApiEndpoints.USER_REQUEST_PATH formatted with key. getJson sends the identity JSON with six keys
 * removed, together with the user id, the type's label, the fixed platform "and", the event time
 * and a caller-supplied request object.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.ApiEndpoints;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserRequest implements ApiRequest {
    private final DeviceIdentity identity;
    private final String userId;
    private final UserRequestType type;
    private final String eventDatetime;
    private final JSONObject request;
    private final String key;

    public enum UserRequestType {
        DELETE("delete"),
        RESTART("restart"),
        INITIALIZE("initialize");

        /**
         * The lowercase string sent as "type"; e.g. RESTART sends "restart".
         */
        final String label;

        UserRequestType(String label) {
            this.label = label;
        }
    }

    public UserRequest(DeviceIdentity identity, String userId, UserRequestType type, String eventDatetime, JSONObject request, String key) {
        this.identity = identity;
        this.userId = userId;
        this.type = type;
        this.eventDatetime = eventDatetime;
        this.request = request;
        this.key = key;
    }

    /**
     * Differs from the first constructor only in stamping eventDatetime with
     * CommonUtils.getCurrentUTCInDBFormat at construction, not when getJson runs.
     */
    public UserRequest(DeviceIdentity identity, String userId, UserRequestType type, JSONObject request, String key) {
        this.identity = identity;
        this.userId = userId;
        this.type = type;
        this.eventDatetime = CommonUtils.getCurrentUTCInDBFormat();
        this.request = request;
        this.key = key;
    }

    @Override
    public final String getPath() {
        return String.format(ApiEndpoints.USER_REQUEST_PATH, this.key);
    }

    @Override
    public final JSONObject getJson() {
        try {
            JSONObject json = new JSONObject();
            JSONObject identity = this.identity.getJson();
            // remove on an absent key does nothing, so these calls work whichever of these keys
            // the identity wrote.
            identity.remove("igaw_id");
            identity.remove("ad_id_opt_out");
            identity.remove("device_id");
            identity.remove("registration_id");
            identity.remove("is_push_enable");
            identity.remove("is_push_enable_os");

            json.put("identity", identity);
            // Both null and "" become JSON null, so "user_id" is always present; e.g. userId ""
            // sends "user_id": null.
            json.put("user_id", this.userId != null && !this.userId.equals("") ? this.userId : JSONObject.NULL);
            json.put("type", this.type.label);
            json.put("platform", "and");
            json.put("event_datetime", this.eventDatetime);
            // A null request removes "req" from the body.
            json.put("req", this.request);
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
