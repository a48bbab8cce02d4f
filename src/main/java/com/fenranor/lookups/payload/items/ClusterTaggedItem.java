package com.fenranor.lookups.payload.items;

import com.fenranor.lookups.ActionType;

/**
 * An item notifying that a tag was added to or removed from a cluster.
 * 
 */
public class ClusterTaggedItem extends LookupItem {

	private String clusterId;
	private String tag;
	
	public ClusterTaggedItem() {}
	
	public ClusterTaggedItem(String clusterId, String tag) {
		this.clusterId = clusterId;
		this.tag = tag;
	}
	
	/**
	 * Any action other than DELETED, including null, reads as tagged; null fields print as "null".
	 */
	public String toString() {
		if (ActionType.DELETED.equals(this.actionType))
			return "Cluster: " + clusterId + " untagged: " + tag;
			
		return "Cluster: " + clusterId + " tagged: " + tag;
	}

}
