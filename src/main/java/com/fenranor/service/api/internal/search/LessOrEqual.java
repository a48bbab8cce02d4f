package com.fenranor.service.api.internal.search;

import com.fenranor.service.api.search.ConditionType;

/**
 * Condition: attribute is less than or equal to the value
 */
public class LessOrEqual extends AbstractCondition {

    public LessOrEqual(final String attribute, final Object value) {
        super(attribute, value, ConditionType.LESS_OR_EQUAL);
    }
}
