package com.torvemex.afplib;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

class BooleanDeserializer implements JsonDeserializer<Boolean>{

    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Any non-zero result of getAsInt() gives true; zero gives false.
        return (json.getAsInt() != 0);
    }
}
