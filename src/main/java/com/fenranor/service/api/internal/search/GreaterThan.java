package com.fenranor.service.api.internal.search;

import com.fenranor.service.api.search.ConditionType;

/**
 * Condition: attribute is greater than the value
 */
public class GreaterThan extends AbstractCondition {

    public GreaterThan(final String attribute, final Object value) {
        super(attribute, value, ConditionType.GREATER_THAN);
    }
}
