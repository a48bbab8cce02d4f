package com.fenranor.service.api.internal.search;

import com.fenranor.service.api.search.ConditionType;

/**
 * Condition: attribute is less than the value
 */
public class LessThan extends AbstractCondition {

    public LessThan(final String attribute, final Object value) {
        super(attribute, value, ConditionType.LESS_THAN);
    }
}
