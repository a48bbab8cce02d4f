package com.fenranor.service.api.internal.search;

import com.fenranor.service.api.search.ConditionType;

/**
 * Condition: attribute is none of the values
 */
public class NotIN extends AbstractCondition {

    /**
     * Takes any number of values as varargs, including none.
     */
    public NotIN(final String attribute, final Object... values) {
        super(attribute, values, ConditionType.NOT_IN);
    }
}
