package com.fenranor.service.api;

/**
 * Converts objects to and from a data format (such as JSON). Implementations are named as data converters in the
 * service-info.xml and created through their public no-arg constructor.
 */
public interface MethodConverter {

    /**
     * Converts an object of the given type to the target format.
     */
    Object convertObjectToTarget(Object object, String targetType);

    /**
     * Converts a value of the target format to an object of the given type.
     */
    Object convertObjectFromTarget(Object object, String targetType);
}
