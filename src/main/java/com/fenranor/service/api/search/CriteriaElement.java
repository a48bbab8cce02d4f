package com.fenranor.service.api.search;

/**
 * Represents each attribute of {@link Criteria}.
 */
public interface CriteriaElement {
}
