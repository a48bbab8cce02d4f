package com.fenranor.lookups;

/**
 * Represents whether a lookup item is being added to the lookup map, removed
 * from the map or modified either in the <code>List</code> for a
 * <code>Map</code> key or the item itself.
 * 
 */
public enum ActionType {
	
	/**
	 * The item is being added to the lookup map
	 */
	ADDED, 
	/**
	 * The item is being modified in the lookup map
	 */
	MODIFIED, 
	/**
	 * The item is being removed from the lookup map
	 */
	DELETED 

}
