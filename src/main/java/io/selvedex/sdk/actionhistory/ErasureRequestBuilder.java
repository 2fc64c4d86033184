/*
 * Builds an erasure request for the current device from values kept in the settings registry.
 * createErasureRequest reads the app key and the advertising identifier, stamps the current UTC
 * time, and puts the identifier into a one-element identities array and the app key into a nested
 * object. It then passes these, with a fresh random UUID, to the ErasureRequest constructor.
 */
package io.selvedex.sdk.actionhistory;

import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.ErasureRequest;
import io.selvedex.sdk.utils.ComponentUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ErasureRequestBuilder {
    private DataRegistry settings;

    public ErasureRequestBuilder(DataRegistry dataRegistry) {
        settings = dataRegistry;
    }

    public final ErasureRequest createErasureRequest() {
        // Both reads pass null as the fallback, so either value can be null when nothing is
        // stored.
        String appKey = settings.getString(DataKey.STRING_APPKEY, null);
        String deviceIdentity = settings.getString(DataKey.STRING_ADID, null);
        // The pattern ends in a literal Z, so the zone is pinned to GMT to make that suffix true,
        // and Locale.US keeps the digits ASCII on any device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        String datetime = dateFormat.format(new Date());
        JSONObject _identity = new JSONObject();
        JSONArray identities = new JSONArray();
        JSONObject _gdpr = new JSONObject();
        try {
            _identity.put("identity_type", "android_advertising_id");
            _identity.put("identity_value", ComponentUtils.toJsonValue(deviceIdentity));
            _identity.put("identity_format", "raw");
            identities.put(_identity);
            JSONObject _keyValue = new JSONObject();
            // With a null appKey, org.json's put removes the key instead of storing null, so the
            // inner object then holds only type.
            _keyValue.put("appkey", appKey);
            _keyValue.put("type", "remaster");
            _gdpr.put("gdpr.selvedex.io", _keyValue);
        } catch (JSONException e) {
            // A JSONException is only logged, and the request is still built from whatever fields
            // were put before the failure.
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        return new ErasureRequest(UUID.randomUUID().toString(), "erasure", datetime, identities, "1.0", "", _gdpr);
    }
}
