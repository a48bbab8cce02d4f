package com.fenranor.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a JSON object into a plain {@link Map}: nested objects become maps, arrays lists, numbers written
 * without fraction or exponent {@link Long} (other numbers {@link Double}), so that integral values stay integral.
 */
public class MapDeserializer implements JsonDeserializer<Map> {

	/**
	 * Values are read generically, or as the declared value type when the target is a
	 * parameterized Map.
	 */
	@Override
	public Map deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// A JSON null, or no element at all, maps to a null Map rather than an empty one.
		if (json == null || json.isJsonNull()) {
			return null;
		}
		if (!json.isJsonObject()) {
			throw new JsonParseException("Expected a JSON object for a map but got " + json);
		}
		// Raw Map and Map<String, Object> fall through to the generic reader below.
		if (typeOfT instanceof ParameterizedType) {
			// Index 1 is V in Map<K, V>; keys are always the JSON member names.
			Type valueType = ((ParameterizedType) typeOfT).getActualTypeArguments()[1];
			if (valueType != Object.class) {
				// a typed map field (e.g. Map<String, List<ClusterInfo>>): values are read as their declared type
				Map<String, Object> map = new LinkedHashMap<>();
				for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
					map.put(entry.getKey(), context.deserialize(entry.getValue(), valueType));
				}
				return map;
			}
		}
		return (Map) read(json);
	}

	private static Object read(JsonElement json) {
		if (json.isJsonNull()) {
			return null;
		}
		if (json.isJsonObject()) {
			Map<String, Object> map = new LinkedHashMap<>();
			for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
				map.put(entry.getKey(), read(entry.getValue()));
			}
			return map;
		}
		if (json.isJsonArray()) {
			JsonArray array = json.getAsJsonArray();
			List<Object> list = new ArrayList<>(array.size());
			for (JsonElement element : array) {
				list.add(read(element));
			}
			return list;
		}
		JsonPrimitive primitive = json.getAsJsonPrimitive();
		if (primitive.isBoolean()) {
			return primitive.getAsBoolean();
		}
		if (primitive.isNumber()) {
			String number = primitive.getAsString();
			// Only plain integer text becomes a Long: "12" gives 12L, while "12.0" and "1e3" give
			// the Doubles 12.0 and 1000.0.
			if (number.indexOf('.') < 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0) {
				try {
					return Long.parseLong(number);
				} catch (NumberFormatException e) {
					// too large for a long
				}
			}
			// Also reached for integers beyond the long range, such as 9223372036854775808, which
			// become Doubles.
			return primitive.getAsDouble();
		}
		return primitive.getAsString();
	}
}
