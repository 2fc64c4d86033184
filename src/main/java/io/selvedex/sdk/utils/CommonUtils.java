package io.selvedex.sdk.utils;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommonUtils {
    /**
     * The longest string value that truncate keeps.
     */
    public static final int MAX_VALUE_LENGTH = 1024;

    private CommonUtils() {}

    /**
     * PREFIX writes a value as "<type>:<value>", e.g. "string:abc", "long:3", "double:1.5" or
     * "boolean:true".
     */
    public enum FixType {
        PREFIX
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * The text "null", as org.json reads a JSON null, becomes null.
     */
    public static String convertNullStringToNull(String text) {
        return "null".equals(text) ? null : text;
    }

    /**
     * The app's current language as a BCP 47 tag, e.g. "en-US" or "ko".
     */
    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.toLanguageTag();
    }

    public static String getCurrentUTCInDBFormat() {
        return getCurrentUTCInDBFormat(System.currentTimeMillis());
    }

    /**
     * The time in UTC as yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
     */
    public static String getCurrentUTCInDBFormat(long timeMillis) {
        return ComponentUtils.createDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date(timeMillis));
    }

    public static String randomUUIDWithCurrentTime() {
        return randomUUIDWithCurrentTime(System.currentTimeMillis());
    }

    /**
     * A UUID whose high half is the time and whose low half is random, so ids sort by time.
     */
    public static String randomUUIDWithCurrentTime(long timeMillis) {
        return new UUID(timeMillis, UUID.randomUUID().getLeastSignificantBits()).toString();
    }

    public static Map<String, Object> getMapFromJSONObject(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.opt(key));
        }
        return map;
    }

    /**
     * A new map with each value in the given form.
     */
    public static Map<String, Object> parseValueWithDataType(Map<String, Object> values, FixType fixType) {
        Map<String, Object> parsed = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            parsed.put(entry.getKey(), withDataType(entry.getValue()));
        }
        return parsed;
    }

    /**
     * A new object with each value in the given form; nested objects and the objects in arrays are
     * converted too.
     */
    public static JSONObject parseValueWithDataType(JSONObject values, FixType fixType) {
        JSONObject parsed = new JSONObject();
        try {
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                parsed.put(key, withDataType(values.get(key)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return parsed;
    }

    private static Object withDataType(Object value) {
        if (value instanceof String) {
            return "string:" + value;
        } else if (value instanceof Boolean) {
            return "boolean:" + value;
        } else if (value instanceof Float || value instanceof Double) {
            return "double:" + value;
        } else if (value instanceof Number) {
            return "long:" + ((Number) value).longValue();
        } else if (value instanceof JSONObject) {
            return parseValueWithDataType((JSONObject) value, FixType.PREFIX);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            JSONArray parsed = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                parsed.put(withDataType(array.opt(i)));
            }
            return parsed;
        }
        return value;
    }

    /**
     * A copy in which every string longer than MAX_VALUE_LENGTH is cut to that length.
     */
    public static JSONObject truncate(JSONObject values) {
        JSONObject truncated = new JSONObject();
        try {
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = values.get(key);
                if (value instanceof String && ((String) value).length() > MAX_VALUE_LENGTH) {
                    value = ((String) value).substring(0, MAX_VALUE_LENGTH);
                }
                truncated.put(key, value);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return truncated;
    }
}
