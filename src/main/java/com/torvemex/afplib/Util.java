/*
 * Keeps the library's settings in one SharedPreferences file: app id, secret key, token, data
 * version, device id and user data. It also supplies the shared Gson, which has custom Date and
 * Boolean deserializers. `SoriRestClient.with` reads the credentials and token written here. The
 * device id and user data use MODE_MULTI_PROCESS and the rest use MODE_PRIVATE. Every write uses
 * `commit`, so it is finished before the method returns.
 */
package com.torvemex.afplib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Util {
  /**
   * Built on first use by `getDefaultGson` and then reused.
   */
  private static Gson sGson;
  private static final String SHAME_SERIAL = "9774d56d682e549c";
  /**
   * The user-data keys sent with every afp query.
   */
  private static final String sDefaultRequirement[] = new String[]{"name"};

  static GsonBuilder createDefaultGsonBuilder() {
    GsonBuilder builder = new GsonBuilder();
    builder.registerTypeAdapter(Date.class, new PyDateTimeDeserializer());
    builder.registerTypeAdapter(Boolean.class, new BooleanDeserializer());
    return builder;
  }

  public static String getAFPDataVersion(Context context) {
    return context.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).getString(Config.PREF_AFP_DATA_VERSION, "19990101000000");
  }

  public static String getAppId(Context context) {
    // Null until `init` has stored an id.
    return context.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).getString(Config.PREF_APP_ID, null);
  }

  static Gson getDefaultGson() {
    if(sGson == null) {
      sGson = createDefaultGsonBuilder().create();
    }

    return sGson;
  }

  static String getDefaultUserData(Context context) {
    return serializeUserData(context, sDefaultRequirement);
  }

  public static String getDeviceId(Context context) {
    // The id is generated once and stored, and every later call
    // returns the stored value.
    SharedPreferences preferences = context.getSharedPreferences(Config.PREFS_NAME, Context.MODE_MULTI_PROCESS);
    String deviceId = preferences.getString(Config.PREF_DEVICE_ID, null);
    if(deviceId == null) {
      String androidId;
      // Fall back to a random value when the Android ID is missing or is the known shared one.
      if((androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)) == null || androidId.equals(SHAME_SERIAL)) {
        SecureRandom random = new SecureRandom();
        // Gives 64 random bits as hex with leading zeros dropped, so the result has at most 16
        // digits.
        androidId = (new BigInteger(64, random)).toString(16);
      }

      Date now = new Date();
      int androidIdHash = androidId.hashCode();
      // Each int hash is sign-extended to a long, so `UUID(1, 2)` gives
      // "00000000-0000-0001-0000-000000000002", while a hash of -1 fills its half with f digits.
      deviceId = new UUID(androidIdHash, Build.SERIAL.hashCode()).toString();

      // The date hash can be negative, and then the stored id ends in something like "-12345".
      int dateHash = now.hashCode();
      deviceId = deviceId + dateHash;
      preferences.edit().putString(Config.PREF_DEVICE_ID, deviceId).commit();
    }

    return deviceId;
  }

  public static String getSecretKey(Context context) {
    return context.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).getString(Config.PREF_SECRET_KEY, null);
  }

  public static String getToken(Context context) {
    return context.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).getString(Config.PREF_TOKEN, null);
  }

  /**
   * Stores the credentials that `SoriRestClient.with` later loads into memory.
   */
  static void init(Context context, String appId, String secretKey) {
    SharedPreferences.Editor editor = context.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).edit();
    editor.putString(Config.PREF_APP_ID, appId);
    editor.putString(Config.PREF_SECRET_KEY, secretKey);
    editor.commit();
  }

  static String serializeLatLng(Double latitude, Double longitude) {
    // Locale.ENGLISH keeps '.' as the decimal point, and %f gives six decimals, so (37.5, 127.0)
    // becomes "37.500000,127.000000". The result is null if either coordinate is missing.
    return latitude != null && longitude != null?String.format(Locale.ENGLISH, "%f,%f", latitude, longitude):null;
  }

  /**
   * Only keys that hold a String are copied. Missing keys are skipped, and a non-string value
   * throws ClassCastException, which is printed, and that key is skipped. If nothing matches, the
   * result is "{}".
   */
  static String serializeUserData(Context context, String[] keys) {
    SharedPreferences preferences = context.getSharedPreferences(Config.PREFS_NAME, Context.MODE_MULTI_PROCESS);
    JsonObject userData = new JsonObject();

    for(String key : keys) {
      try {
        String value = preferences.getString(key, null);
        if(value != null) {
          userData.addProperty(key, value);
        }
      } catch (ClassCastException e) {
        e.printStackTrace();
      }
    }

    return getDefaultGson().toJson(userData);
  }

  public static void setToken(Context context, String token) {
    SharedPreferences.Editor editor = context.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).edit();
    editor.putString(Config.PREF_TOKEN, token);
    editor.commit();
  }

  public static boolean setUserData(Context context, String key, String value) {
    // Returns whether `commit` succeeded. Writing key "name" here changes the userdata sent with
    // later queries.
    return context.getSharedPreferences(Config.PREFS_NAME, Context.MODE_MULTI_PROCESS).edit().putString(key, value).commit();
  }

  static void updateAFPDataVersion(Context context, String version) {
    SharedPreferences.Editor editor = context.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).edit();
    editor.putString(Config.PREF_AFP_DATA_VERSION, version);
    editor.commit();
  }
}
