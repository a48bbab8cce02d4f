package com.fenranor.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Reads a {@link Date} from epoch milliseconds, from the JDBC form {@code yyyy-[m]m-[d]d}
 * or from the form Gson writes ({@code MMM d, yyyy}).
 */
public class SqlDateDeserializer implements JsonDeserializer<Date> {

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		if (json == null || json.isJsonNull()) {
			return null;
		}
		// Objects and arrays make getAsJsonPrimitive throw IllegalStateException, not
		// JsonParseException.
		JsonPrimitive primitive = json.getAsJsonPrimitive();
		if (primitive.isNumber()) {
			// Numbers are taken as epoch milliseconds.
			return new Date(primitive.getAsLong());
		}
		String value = primitive.getAsString().trim();
		try {
			return Date.valueOf(value);
		} catch (IllegalArgumentException e) {
			// not the JDBC form
		}
		try {
			// A new SimpleDateFormat per call, since instances are not thread-safe; month names
			// follow the JVM default locale.
			return new Date(new SimpleDateFormat("MMM d, yyyy").parse(value).getTime());
		} catch (ParseException e) {
			throw new JsonParseException("Cannot parse '" + value + "' as a java.sql.Date", e);
		}
	}
}
