/*
 * Keeps configuration entries in a plain HashMap from key to StringValue and serves them through
 * the Configuration interface. Lookups cast stored values to the caller's Value type. requireValue
 * adds a presence check, merge copies another configuration's entries over this one's, and
 * toProperties flattens entries into java.util.Properties. getAll hands out the same map, so
 * changes made through it and through setValue are visible both ways.
 */
package com.fenranor.service.impl;

import com.fenranor.service.api.config.Configuration;
import com.fenranor.service.api.config.Value;
import com.fenranor.service.config.StringValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ConfigurationImpl implements Configuration {
	
	/**
	 * This is protected, so subclasses can read and fill the map directly.
	 */
	protected Map<String, StringValue> values = new HashMap<String, StringValue>();
	
	@Override
	@SuppressWarnings("unchecked")
	public <T> Value<T> getValue(String key) {
		// The cast is unchecked, so a wrong T only fails later, where the caller uses the value.
		return (Value<T>)values.get(key);
	}

	public <T> Value<T> requireValue(String key) throws IllegalStateException {
		return requireValue(key, "Missing value for '" + key + "'");
	}
	
	public <T> Value<T> requireValue(String key, String errorMessage) throws IllegalStateException {
		Value<T> value = getValue(key);
		// Both an absent key and an entry whose content is null count as missing, and either case
		// throws IllegalArgumentException.
		if (value == null || value.getValue() == null) {
			// A null or blank message falls back to the default text, so "  " for key "port" gives
			// "Missing value for 'port'".
			if(null != errorMessage && !errorMessage.trim().isEmpty()) {
				throw new IllegalArgumentException(errorMessage);
			} else {
				throw new IllegalArgumentException("Missing value for '" + key + "'");
			}
		}
		return value;
	}
	
	public void setValue(String key, Value value) {
		// A Value that is not a StringValue throws ClassCastException here, and a null value is
		// stored as null.
		values.put(key, (StringValue)value);
	}

	public boolean has(String key) {
		// This is true even for a key mapped to null, which requireValue would still reject.
		return values.containsKey(key);
	}

	@Override
	public Map<String, StringValue> getAll() {
		return values;
	}
	
	public void merge(Configuration passedInConfiguration) {
		// Keys in the passed configuration overwrite equal keys here, and keys found only here
		// stay. Every entry passes through setValue, so each must be a StringValue.
		Map<String, Value> map = passedInConfiguration.getAll();
		for(String pkey : map.keySet()) {
			setValue(pkey, map.get(pkey));
		}
	}
	
	@Override
	public Properties toProperties() {
		Properties properties = new Properties();

		for (Map.Entry<String, StringValue> entry : values.entrySet()) {
			Value value = entry.getValue();
			// Properties rejects null keys and values, so entries without content are skipped
			// rather than failing the copy.
			if (value != null && value.getValue() != null) {
				properties.put(entry.getKey(), value.getValue());
			}
		}

		return properties;
	}

	@Override
	public String toString() {
		return "ConfigurationImpl [values=" + values + "]";
	}
	
	/**
	 * Convenience method to automatically handle null configuration.
	 *
	 * @param configuration
	 *            a configuration, possibly {@code null}.
	 * @return a Properties with the contents of the configuration, or empty if
	 *         configuration is {@code null}
	 */
	@Deprecated
	public static Properties toProperties(Configuration configuration) {
		if (configuration == null) {
			return new Properties();
		}
		return configuration.toProperties();
	}
}
