package com.fenranor.it.api;

import com.fenranor.service.api.MethodConverter;
import com.google.gson.Gson;

/**
 * The json data converter of the publisher and of the binary subscriber, which converts what it receives with it
 * (gson comes from the service's lib/).
 */
public class JsonConverter implements MethodConverter {

    private final Gson gson = new Gson();

    @Override
    public Object convertObjectToTarget(Object object, String targetType) {
        return this.gson.toJson(object);
    }

    @Override
    public Object convertObjectFromTarget(Object object, String targetType) {
        try {
            return this.gson.fromJson((String) object, Class.forName(targetType, false, JsonConverter.class.getClassLoader()));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(targetType, e);
        }
    }
}
