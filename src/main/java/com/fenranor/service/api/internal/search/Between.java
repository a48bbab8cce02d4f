package com.fenranor.service.api.internal.search;

import com.fenranor.service.api.search.ConditionType;

/**
 * Condition: attribute lies between the lower and the upper boundary; the value is the array {from, to}
 */
public class Between extends AbstractCondition {

    /**
     * Order is kept as {from, to}, with no check that from is at most to.
     */
    public Between(final String attribute, final Object from, final Object to) {
        super(attribute, new Object[]{from, to}, ConditionType.BETWEEN);
    }
}
