package com.fenranor.service.api.search;

import java.util.List;

/**
 * Provides means for creating typed queries
 */
public interface Criteria {

    /**
     * Gets criteria/condition elements
     *
     * @return {@link List} of {@link CriteriaElement} instances
     */
    List<CriteriaElement> getElements();

    /**
     * Get maximum search result
     *
     * @return Maximum search result
     */
    int getMaxResults();

    /**
     * Get offset
     *
     * @return Offset of search parameters
     */
    int getOffset();
}
