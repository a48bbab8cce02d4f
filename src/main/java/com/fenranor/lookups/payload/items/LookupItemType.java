package com.fenranor.lookups.payload.items;

/**
 * Represents the type of CFX message the item is being used for
 * 
 */
public enum LookupItemType {
	
	/** Item is being used for cluster assignments */
	CLUSTER_ASSIGMENT,
	
	/** Item is being used for cluster lifecycle events */
	CLUSTER_LIFECYCLE,
	
	/** Item is being used for changes to cluster states within CFX */
	CLUSTER_STATE_CHANGE

}
