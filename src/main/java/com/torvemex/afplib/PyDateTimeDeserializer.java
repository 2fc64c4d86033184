package com.torvemex.afplib;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Serializes and deserializes dates in the yyyy-MM-dd'T'HH:mm:ss UTC format.
 */
class PyDateTimeDeserializer implements JsonSerializer<Date>, JsonDeserializer<Date> {
    private final static String TAG = "PyDateTimeDeserializer";

    /**
     * The pattern has no zone and no fractional seconds. parse ignores trailing text after the
     * seconds. The format is not thread-safe, so each use holds its lock.
     */
    private static final SimpleDateFormat sDateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    static {
        // Fixing UTC makes parsing and formatting independent of the device's time zone.
        sDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        String value = json.getAsString();
        try {
            synchronized (sDateFormat) {
                return sDateFormat.parse(value);
            }
        } catch (ParseException e) {
            String message = "Unhandled date: " + value;
            Log.d(TAG, message);
            // The value is logged and then thrown, so a bad date fails the whole deserialization
            // instead of becoming null.
            throw new JsonParseException(message);
        }
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        synchronized (sDateFormat) {
            return new JsonPrimitive(sDateFormat.format(src));
        }
    }
}
