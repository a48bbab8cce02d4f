/*
 * Holds the three parts of a simple search condition, set once in the constructor and only read
 * back through the Condition getters; each subclass fixes the ConditionType and passes its
 * attribute and value up.
 */
package com.fenranor.service.api.internal.search;

import com.fenranor.service.api.search.Condition;
import com.fenranor.service.api.search.ConditionType;

import java.io.Serializable;

/**
 * Base of the simple conditions: an attribute, a value and the {@link ConditionType} of the condition
 */
abstract class AbstractCondition implements Condition, Serializable {

    private final String attribute;
    private final Object value;
    private final ConditionType conditionType;

    /**
     * The value reference is stored as given; Between, IN and NotIN pass arrays here.
     */
    AbstractCondition(final String attribute, final Object value, final ConditionType conditionType) {
        this.attribute = attribute;
        this.value = value;
        this.conditionType = conditionType;
    }

    @Override
    public String getAttribute() {
        return this.attribute;
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    @Override
    public ConditionType getConditionType() {
        return this.conditionType;
    }
}
