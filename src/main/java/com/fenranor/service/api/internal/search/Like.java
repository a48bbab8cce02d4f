package com.fenranor.service.api.internal.search;

import com.fenranor.service.api.search.ConditionType;

/**
 * Condition: attribute is like the value (pattern)
 */
public class Like extends AbstractCondition {

    public Like(final String attribute, final Object value) {
        super(attribute, value, ConditionType.LIKE);
    }
}
