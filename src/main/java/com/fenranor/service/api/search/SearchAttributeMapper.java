package com.fenranor.service.api.search;

/**
 * Maps a search attribute name to another string that an implementation chooses.
 */
public interface SearchAttributeMapper 
{
	String map(final String searchAttribute);
}
