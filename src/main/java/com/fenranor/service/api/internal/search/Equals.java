/*
 * Search condition for attributes equal to the given value, tagged ConditionType.EQUAL.
 */
package com.fenranor.service.api.internal.search;

import com.fenranor.service.api.search.ConditionType;

/**
 * Condition: attribute equals the value
 */
public class Equals extends AbstractCondition {

    public Equals(final String attribute, final Object value) {
        super(attribute, value, ConditionType.EQUAL);
    }
}
