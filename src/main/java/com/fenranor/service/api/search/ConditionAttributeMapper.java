package com.fenranor.service.api.search;

import java.lang.reflect.Type;

/**
 * Defines logic required for the {@link Condition} instance to be used as search criteria
 */
public interface ConditionAttributeMapper {

    /**
     * Maps condition to attribute name (could be any expression) in order to be used in particular search API implementation
     *
     * @param condition {@link Condition} instance
     * @return mapped attribute name
     */
    String mapAttributeFor(Condition condition);

    /**
     * Defines custom type for the corresponding {@link Condition} instance. That could be required in cases like
     * validation of values, type conversions or other scenarios when type of value is relevant for attribute.
     *
     * @param condition {@link Condition} instance
     * @return type for the {@link Condition} instance
     */
    default Type mapValueTypeFor(Condition condition) {
        //default implementation doesn't do anything
        return null;
    }
}
