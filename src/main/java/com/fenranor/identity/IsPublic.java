package com.fenranor.identity;

/**
 * Objects implementing this interface can be represented in the management
 * console using data that isn't sensitive.
 * 
 */
public interface IsPublic {
	
	/**
	 * Gets data that isn't considered sensitive
	 */
	String getPublicIdentity();

}
