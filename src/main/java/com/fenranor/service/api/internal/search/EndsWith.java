/*
 * Search condition for attributes ending with the given value, tagged ConditionType.ENDS_WITH.
 */
package com.fenranor.service.api.internal.search;

import com.fenranor.service.api.search.ConditionType;

/**
 * Condition: attribute ends with the value
 */
public class EndsWith extends AbstractCondition {

    public EndsWith(final String attribute, final Object value) {
        super(attribute, value, ConditionType.ENDS_WITH);
    }
}
