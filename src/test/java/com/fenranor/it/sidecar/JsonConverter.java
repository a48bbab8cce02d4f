/*
 * Converts method values to and from JSON text with Gson. Outgoing objects become JSON strings,
 * and incoming strings are parsed into the type named by targetType. Primitive names are mapped by
 * hand because Class.forName cannot load them.
 */
package com.fenranor.it.sidecar;

import com.fenranor.service.api.MethodConverter;
import com.google.gson.Gson;

/** The json data converter of the sidecar service (gson comes from the service's lib/). */
public class JsonConverter implements MethodConverter {

    private final Gson gson = new Gson();

    @Override
    public Object convertObjectToTarget(Object object, String targetType) {
        return this.gson.toJson(object);
    }

    @Override
    public Object convertObjectFromTarget(Object object, String targetType) {
        return this.gson.fromJson((String) object, type(targetType));
    }

    private static Class<?> type(String name) {
        // Only int, long and boolean are mapped. Another primitive name, such as double, reaches
        // Class.forName, and the resulting ClassNotFoundException surfaces as
        // IllegalArgumentException.
        switch (name) {
            case "int":
                return int.class;
            case "long":
                return long.class;
            case "boolean":
                return boolean.class;
            default:
                try {
                    return Class.forName(name, false, JsonConverter.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(name, e);
                }
        }
    }
}
