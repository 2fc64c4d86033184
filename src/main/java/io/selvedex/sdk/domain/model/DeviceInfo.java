/*
 * Carries the device state (OS, model, screen, network, locale, time zone and battery) and
 * serialises it for the "device_info" block of CommonInfo. Fields are public and non-final, so
 * they may change after construction, and each getJson call reads their current values.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.utils.ComponentUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo implements IDataModel {
    public int batteryLevel;
    /**
     * Boxed so it can be unknown: a null Boolean selects put(String, Object), which removes
     * "is_wifi_only" rather than writing false.
     */
    public Boolean isWifiOnly;
    public boolean batteryCharging;
    public boolean isPortrait;
    public int timeZoneOffset;
    public int deviceTimeType;
    public String os;
    public String model;
    public String vendor;
    public String resolution;
    public String platform;
    public String network;
    public String carrier;
    public String language;
    public String country;

    /**
     * Parameters come in a different order from the fields, e.g. carrier before timeZoneOffset and
     * batteryLevel second to last, so match arguments by name when calling.
     */
    public DeviceInfo(String os, String model, String vendor, String resolution, String platform, String carrier, int timeZoneOffset, int deviceTimeType, Boolean isWifiOnly, boolean isPortrait, String network, String language, String country, int batteryLevel, boolean batteryCharging) {
        this.os = os;
        this.model = model;
        this.vendor = vendor;
        this.resolution = resolution;
        this.platform = platform;
        this.network = network;
        this.carrier = carrier;
        this.language = language;
        this.country = country;
        this.timeZoneOffset = timeZoneOffset;
        this.deviceTimeType = deviceTimeType;
        this.isWifiOnly = isWifiOnly;
        this.isPortrait = isPortrait;
        this.batteryLevel = batteryLevel;
        this.batteryCharging = batteryCharging;
    }

    @Override
    public final JSONObject getJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("os", this.os);
            json.put("model", this.model);
            json.put("vendor", this.vendor);
            json.put("resolution", this.resolution);
            json.put("is_portrait", this.isPortrait);
            json.put("platform", this.platform);
            json.put("network", this.network);
            json.put("carrier", this.carrier);
            json.put("language", this.language);
            // Only country passes through ComponentUtils.toJsonValue; every other String is put as
            // is, so a null one drops its key.
            json.put("country", ComponentUtils.toJsonValue(this.country));
            json.put("time_zone_offset", this.timeZoneOffset);
            json.put("device_time_type", this.deviceTimeType);
            json.put("is_wifi_only", this.isWifiOnly);
            // Battery level and charging state go out under the short keys "batt_l" and "batt_c".
            json.put("batt_l", this.batteryLevel);
            json.put("batt_c", this.batteryCharging);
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
