package com.torvemex.afplib;

import android.util.Log;

import d.i.f.i_2;
import d.i.f.j_2;
import d.i.f.k_2;
import d.i.f.o;
import d.i.f.p;
import d.i.f.q;
import d.i.f.r;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Serializes and deserializes dates in the yyyy-MM-dd'T'HH:mm:ss UTC format.
 */
class PyDateTimeDeserializer implements r<Date>, j_2<Date> {
    private final static String TAG = "PyDateTimeDeserializer";

    /**
     * The pattern has no zone and no fractional seconds. parse ignores trailing text after the
     * seconds.
     */
    private static final SimpleDateFormat sDateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    static {
        // Fixing UTC makes parsing and formatting independent of the device's time zone.
        sDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public Date deserialize(k_2 json, Type typeOfT, i_2 context) {
        String value = json.m();
        try {
            return sDateFormat.parse(value);
        } catch (ParseException e) {
            String message = "Unhandled date: " + value;
            Log.d(TAG, message);
            // The value is logged and then thrown, so a bad date fails the whole deserialization
            // instead of becoming null.
            throw new o(message);
        }
    }

    @Override
    public k_2 serialize(Date src, Type typeOfSrc, q context) {
        return new p(sDateFormat.format(src));
    }
}
