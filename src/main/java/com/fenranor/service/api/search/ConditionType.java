/*
 * Lists the comparison operators a Condition can carry; BETWEEN expects a two-element value array.
 */
package com.fenranor.service.api.search;

/**
 * Defines operators used in conditions
 */
public enum ConditionType {
    EQUAL,
    GREATER_OR_EQUAL,
    GREATER_THAN,
    LESS_OR_EQUAL,
    LESS_THAN,
    LIKE,
    IN,
    NOT_IN,
    STARTS_WITH,
    ENDS_WITH,
    BETWEEN,
    NOT_EQUAL
}
