/*
 * Holds one page of search results along with a byte-array paging state, a page size and a total
 * count. The caller fills these values through a constructor. getNextBatchCriteria later packs the
 * original criteria, the paging state and the page size into a PagedStateCriteria so the next page
 * can be requested. The value -1 marks a page size or total that is unknown.
 */
package com.fenranor.service.api.search;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class PagedResultSet<T> implements ResultSet<T>, Serializable
{
    /**
     * Stays null for the sets built by emptyResultsFor. It is handed unchanged to each
     * PagedStateCriteria built from this set.
     */
    private final byte[] pagingState;
    private final Criteria sourceCriteria;
    private final Collection<T> results;
    private final boolean hasMoreResults;
    private final int maxResults;
    /**
     * Holds -1 from the four-argument constructor and 0 from emptyResultsFor.
     */
    private final long totalResults;

    /**
     * Fills every field with null, -1 or false, because final fields must be assigned in every
     * constructor.
     */
    @SuppressWarnings("unused")
    private PagedResultSet()
    {
        this.pagingState = null;
        this.sourceCriteria = null;
        this.results = null;
        this.maxResults = -1;
        this.totalResults = -1;
        this.hasMoreResults = false;
    }
    
    /**
     * Builds a set with no results, no paging state and a total of 0. The page size comes from the
     * criteria, or is -1 when the criteria is null.
     */
    public static <T> ResultSet<T> emptyResultsFor(final Criteria referenceCriteria)
    {
        return new PagedResultSet<T>(referenceCriteria, Collections.emptyList(), null, false, referenceCriteria == null ? -1 : referenceCriteria.getMaxResults(), 0);
    }

    /**
     * Leaves the total count unknown, so getTotalCount returns -1.
     */
    public PagedResultSet(final Criteria sourceCriteria,
                          final Collection<T> results,
                          final byte[] pagingState,
                          final boolean hasMoreResults)
    {
        this(sourceCriteria,
             results,
             pagingState,
             hasMoreResults,
             sourceCriteria != null ? sourceCriteria.getMaxResults() : -1,
             -1);
    }

    public PagedResultSet(final Criteria sourceCriteria,
                          final Collection<T> results,
                          final byte[] pagingState,
                          final boolean hasMoreResults,
                          final int maxResults,
                          final long totalResults)
    {
        this.sourceCriteria = sourceCriteria;
        this.results = results;
        this.pagingState = pagingState;
        this.hasMoreResults = hasMoreResults;
        this.totalResults = totalResults;
        this.maxResults = maxResults;
    }

    @Override
    public Criteria getNextBatchCriteria()
    {
        // Builds a new criteria on every call, even when hasMoreResults is false. For an empty set
        // that criteria carries a null paging state.
        return new PagedStateCriteria(sourceCriteria, pagingState, maxResults);
    }

    @Override
    public Collection<T> getResults()
    {
        return results;
    }
    
    @Override
    public boolean hasMoreResults()
    {
        return hasMoreResults;
    }

    @Override
    public long getTotalCount() {
        return totalResults;
    }

    /**
     * Because this is a non-static inner class, each instance keeps a reference to the
     * PagedResultSet that created it.
     */
    public class PagedStateCriteria implements Criteria
    {
        private final Criteria sourceCriteria;
        private final byte[] pagedState;
        private final int maxResults;

        @SuppressWarnings("unused")
        private PagedStateCriteria()
        {
            this.sourceCriteria = null;
            this.pagedState = null;
            this.maxResults = -1;
        }

        PagedStateCriteria(final Criteria sourceCriteria, final byte[] pagedState, final int maxResults)
        {
            this.sourceCriteria = sourceCriteria;
            this.pagedState = pagedState;
            this.maxResults = maxResults;
        }

        @Override
        public List<CriteriaElement> getElements()
        {
            // With no source criteria, the elements list is empty and the offset below is 0, so
            // the next batch runs with no filters.
            return sourceCriteria == null ? Collections.emptyList() : sourceCriteria.getElements();
        }

        @Override
        public int getMaxResults()
        {
            return maxResults;
        }

        @Override
        public int getOffset()
        {
            return sourceCriteria == null ? 0 : sourceCriteria.getOffset();
        }

        public byte[] getPagingState()
        {
            return pagedState;
        }
        
        public Criteria getSourceCriteria() {
            return sourceCriteria;
        }
    }
}
