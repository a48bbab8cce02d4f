/*
 * Search condition for attributes starting with the given value, tagged ConditionType.STARTS_WITH.
 */
package com.fenranor.service.api.internal.search;

import com.fenranor.service.api.search.ConditionType;

/**
 * Condition: attribute starts with the value
 */
public class StartsWith extends AbstractCondition {

    public StartsWith(final String attribute, final Object value) {
        super(attribute, value, ConditionType.STARTS_WITH);
    }
}
