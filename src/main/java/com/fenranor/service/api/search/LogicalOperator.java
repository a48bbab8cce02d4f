package com.fenranor.service.api.search;

/**
 * Represents a logical operator used while constructing a {@link Criteria}
 *
 *
 */
public enum LogicalOperator implements CriteriaElement {
	/**
	 * Being a CriteriaElement, an operator can sit among other criteria elements.
	 */
	AND,
	OR
}
