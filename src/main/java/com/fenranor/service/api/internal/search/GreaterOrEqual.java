package com.fenranor.service.api.internal.search;

import com.fenranor.service.api.search.ConditionType;

/**
 * Condition: attribute is greater than or equal to the value
 */
public class GreaterOrEqual extends AbstractCondition {

    public GreaterOrEqual(final String attribute, final Object value) {
        super(attribute, value, ConditionType.GREATER_OR_EQUAL);
    }
}
