/*
 * Returns a new GsonBuilder preset for Set, Map, java.sql.Date and Timestamp targets, with complex
 * map key serialization on. Callers can add more settings before calling create.
 */
package com.fenranor.service.utils;

import com.fenranor.gson.MapDeserializer;
import com.fenranor.gson.SqlDateDeserializer;
import com.fenranor.gson.SqlTimestampDeserializer;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import java.lang.reflect.Type;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GSONUtils {

	public static GsonBuilder defaultGsonBuilder() {
		GsonBuilder gb = new GsonBuilder();
		// Set targets are created as HashSet, so the element order from the JSON is not kept.
		gb.registerTypeAdapter(Set.class, new InstanceCreator<Set<Object>>() {

			@Override
			public Set<Object> createInstance(Type type) {
				return new HashSet<Object>();
			}
		});
		
		gb.registerTypeAdapter(Map.class, new MapDeserializer());
		gb.registerTypeAdapter(Date.class, new SqlDateDeserializer());
		gb.registerTypeAdapter(Timestamp.class, new SqlTimestampDeserializer());
		
		// Maps whose keys serialize to JSON objects or arrays are written as arrays of [key,
		// value] pairs rather than using the key's toString as the name.
		gb.enableComplexMapKeySerialization();
		
		return gb;
	}
}
