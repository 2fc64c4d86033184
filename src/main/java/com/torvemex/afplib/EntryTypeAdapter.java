/*
 * Converts AudioDB.Entry to and from a JSON object with name, type and length, so the entries
 * inside saved match state can be stored and read back.
 */
package com.torvemex.afplib;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class EntryTypeAdapter implements  JsonDeserializer<AudioDB.Entry>, JsonSerializer<AudioDB.Entry> {

	@Override
	public AudioDB.Entry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		JsonObject obj = json.getAsJsonObject();
		// All three properties must be present, because JsonObject.get returns null for a missing
		// one and the chained call on it then throws.
		String name = obj.get("name").getAsString();
		int type = obj.get("type").getAsInt();
		long length = obj.get("length").getAsLong();

		// Read-back entries become DummyEntry objects that carry only these three values.
		return new AudioDB.DummyEntry(name, type, length);
	}
	
	@Override
	public JsonElement serialize(AudioDB.Entry src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject result = new JsonObject();
		result.addProperty("name", src.name());
		result.addProperty("type", src.type());
		result.addProperty("length", src.length());
		
		return result;
	}

}
