/*
 * Lookup item reporting a cluster's new ClusterState by cluster id; its timestamp and action type
 * come from LookupItem.
 */
package com.fenranor.lookups.payload.items;

import com.fenranor.lookups.ClusterState;

/**
 * An item notifying of a change in cluster lifecycle state.
 * 
 */
public class ClusterStateChangeItem extends LookupItem {

	private String clusterId;
	private ClusterState state;
	
	/**
	 * Leaves both fields null, so toString then prints null for the id and the state.
	 */
	public ClusterStateChangeItem() {}
	
	public ClusterStateChangeItem(String clusterId, ClusterState state) {
		this.clusterId = clusterId;
		this.state = state;
	}
	
	public String getClusterId() {
		return clusterId;
	}
	
	public ClusterState getState() {
		return state;
	}
	
	public String toString() {
		return "Cluster: " + clusterId + " now has state: " + state;
	}
	
}
