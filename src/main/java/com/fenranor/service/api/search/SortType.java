/*
 * The sort direction for search results, either ascending or descending.
 */
package com.fenranor.service.api.search;

public enum  SortType
{
    ASC,
    DESC
}
