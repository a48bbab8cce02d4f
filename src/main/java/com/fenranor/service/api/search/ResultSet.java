package com.fenranor.service.api.search;

import java.util.Collection;

/**
 * One batch of search results, plus the criteria needed to fetch the following batch.
 */
public interface ResultSet<T>
{
    Collection<T> getResults();
    boolean hasMoreResults();
    Criteria getNextBatchCriteria();
    long getTotalCount();
}
