package io.selvedex.sdk.core.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One registry value, kept as text so that an entry read back from the saved JSON equals the one
 * put. The key's type decides how the text is read.
 */
public final class DataEntry {
    public final DataKey key;
    public final String value;
    public final DataType type;
    public final int priority;
    public final String provider;
    public final boolean persistent;

    public DataEntry(DataKey key, Object value, int priority, String provider, boolean persistent) {
        this.key = key;
        this.value = value == null ? null : String.valueOf(value);
        this.type = key == null ? null : key.type;
        this.priority = priority;
        this.provider = provider;
        this.persistent = persistent;
    }

    public boolean asBoolean() throws DataTypeMismatchException {
        if (type != DataType.BOOLEAN) {
            throw new DataTypeMismatchException();
        }
        return Boolean.parseBoolean(value);
    }

    public long asLong() throws DataTypeMismatchException {
        if (type != DataType.LONG) {
            throw new DataTypeMismatchException();
        }
        return Long.parseLong(value);
    }

    public String asString() {
        return value;
    }

    /**
     * The form DataRegistry saves and loads. A null value leaves src_value out.
     */
    public JSONObject getJson() throws JSONException {
        return new JSONObject().put("key", key.code).put("src_value", value).put("priority", priority)
                .put("provider", provider).put("is_persistence", persistent);
    }

    public static final class DataTypeMismatchException extends Exception {
    }
}
