/*
 * Holds the ids of the device and its user, the ad-id opt-out flag and two push flags as immutable
 * fields, and turns them into one flat JSON object with snake_case keys through getJson.
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ids that name this device and its user in requests.
 */
public final class DeviceIdentity {
    public final String adid;
    public final String gaid;
    public final String uuid;
    public final String idfa;
    public final String idfv;
    public final String igawId;
    public final boolean adIdOptOut;
    public final String deviceId;
    public final String registrationId;
    public final boolean isPushEnable;
    public final boolean isPushEnableOs;

    public DeviceIdentity(String adid, String gaid, String uuid, String idfa, String idfv, String igawId,
            boolean adIdOptOut, String deviceId, String registrationId, boolean isPushEnable, boolean isPushEnableOs) {
        this.adid = adid;
        this.gaid = gaid;
        this.uuid = uuid;
        this.idfa = idfa;
        this.idfv = idfv;
        this.igawId = igawId;
        this.adIdOptOut = adIdOptOut;
        this.deviceId = deviceId;
        this.registrationId = registrationId;
        this.isPushEnable = isPushEnable;
        this.isPushEnableOs = isPushEnableOs;
    }

    /**
     * Null ids leave their key out.
     */
    public JSONObject getJson() throws JSONException {
        // A new object is built on each call, so a caller may add keys to it without affecting
        // later calls.
        JSONObject json = new JSONObject();
        json.put("adid", adid);
        json.put("gaid", gaid);
        json.put("uuid", uuid);
        json.put("idfa", idfa);
        json.put("idfv", idfv);
        json.put("igaw_id", igawId);
        // The three boolean flags are always written, so they appear in the JSON even when every
        // id is null.
        json.put("ad_id_opt_out", adIdOptOut);
        json.put("device_id", deviceId);
        json.put("registration_id", registrationId);
        json.put("is_push_enable", isPushEnable);
        json.put("is_push_enable_os", isPushEnableOs);
        return json;
    }
}
