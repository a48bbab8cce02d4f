/*
 * A lookup item carrying one cluster's info. Its text form reports the cluster as created, removed
 * or modified according to the inherited action type.
 */
package com.fenranor.lookups.payload.items;

import com.fenranor.lookups.ActionType;
import com.fenranor.lookups.ClusterInfo;

/**
 * An item notifying that a cluster was created (added), modified or removed (deleted).
 * 
 */
public class ClusterLifecycleItem extends LookupItem {

	private ClusterInfo clusterInfo;
	
	public ClusterLifecycleItem() {}
	
	public ClusterLifecycleItem(ClusterInfo clusterInfo) {
		this.clusterInfo = clusterInfo;
	}
	
	public ClusterInfo getClusterInfo() {
		return this.clusterInfo;
	}
	
	public String toString() {
		// A null cluster info prints as null, and any action other than ADDED or DELETED, null
		// included, reads as modified.
		String clusterId = clusterInfo == null ? null : clusterInfo.getId();
		if (ActionType.ADDED.equals(this.actionType))
			return "Cluster: " + clusterId + " created";
		if (ActionType.DELETED.equals(this.actionType))
			return "Cluster: " + clusterId + " removed";
			
		return "Cluster: " + clusterId + " modified";
	}

}
