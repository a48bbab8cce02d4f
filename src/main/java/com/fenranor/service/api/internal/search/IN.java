package com.fenranor.service.api.internal.search;

import com.fenranor.service.api.search.ConditionType;

/**
 * Condition: attribute is one of the values
 */
public class IN extends AbstractCondition {

    /**
     * The varargs array itself becomes the value; with no values it is an empty array.
     */
    public IN(final String attribute, final Object... values) {
        super(attribute, values, ConditionType.IN);
    }
}
