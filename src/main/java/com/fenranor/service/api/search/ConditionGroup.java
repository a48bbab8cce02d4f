package com.fenranor.service.api.search;

/**
 * Enables defining of more complex condition expressions. An Expression contains two nodes
 * of type {@link Evaluable} and the expression operator (e.g. AND or OR).
 */
public interface ConditionGroup extends CriteriaElement, Evaluable {

    /**
     * Either side may itself be a ConditionGroup, so groups nest into a tree.
     */
    Evaluable getLHS();

    LogicalOperator getLogicalOperator();

    Evaluable getRHS();
}
