package com.fenranor.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Reads a {@link Timestamp} from epoch milliseconds, from the JDBC form {@code yyyy-[m]m-[d]d hh:mm:ss[.f...]}
 * or from the form Gson writes (e.g. {@code Jan 5, 2024, 10:15:30 AM}).
 */
public class SqlTimestampDeserializer implements JsonDeserializer<Timestamp> {

	@Override
	public Timestamp deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		if (json == null || json.isJsonNull()) {
			return null;
		}
		JsonPrimitive primitive = json.getAsJsonPrimitive();
		if (primitive.isNumber()) {
			// Numbers are taken as epoch milliseconds.
			return new Timestamp(primitive.getAsLong());
		}
		String value = primitive.getAsString().trim();
		try {
			// The JDBC form keeps fractional seconds down to nanoseconds; the fallback below keeps
			// no fraction.
			return Timestamp.valueOf(value);
		} catch (IllegalArgumentException e) {
			// not the JDBC form
		}
		try {
			// Locale.US fixes month names and AM/PM markers regardless of the JVM default locale.
			return new Timestamp(DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US).parse(value).getTime());
		} catch (ParseException e) {
			throw new JsonParseException("Cannot parse '" + value + "' as a java.sql.Timestamp", e);
		}
	}
}
