package com.torvemex.afplib;

import d.i.f.JsonDeserializationContext;
import d.i.f.JsonDeserializer;
import d.i.f.JsonElement;
import d.i.f.JsonObject;
import d.i.f.JsonSerializationContext;
import d.i.f.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Persists only name, type and length; any other entry state is lost, and restored entries are
 * always DummyEntry.
 */
public class EntryTypeAdapter implements  JsonDeserializer<AudioDB.Entry>, JsonSerializer<AudioDB.Entry> {

	@Override
	public AudioDB.Entry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		JsonObject obj = json.j();
		String name = obj.w("name").m();
		int type = obj.w("type").a();
		long length = obj.w("length").l();

		return new AudioDB.DummyEntry(name, type, length);
	}
	
	@Override
	public JsonElement serialize(AudioDB.Entry src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject result = new JsonObject();
		result.v("name", src.name());
		result.u("type", src.type());
		result.u("length", src.length());
		
		return result;
	}

}
