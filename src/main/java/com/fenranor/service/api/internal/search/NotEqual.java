package com.fenranor.service.api.internal.search;

import com.fenranor.service.api.search.ConditionType;

/**
 * Condition: attribute does not equal the value
 */
public class NotEqual extends AbstractCondition {

    public NotEqual(final String attribute, final Object value) {
        super(attribute, value, ConditionType.NOT_EQUAL);
    }
}
