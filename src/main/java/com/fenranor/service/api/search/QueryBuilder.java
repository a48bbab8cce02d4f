/*
 * Turns search criteria into a query object whose type each implementation decides.
 */
package com.fenranor.service.api.search;

public interface QueryBuilder
{
    Object buildQuery(final Criteria criteria);
}
