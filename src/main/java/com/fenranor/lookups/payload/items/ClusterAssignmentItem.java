/*
 * Lookup item linking a project to a cluster, optionally carrying the cluster's details; the
 * action type inherited from LookupItem decides whether toString reports an assignment or an
 * unassignment.
 */
package com.fenranor.lookups.payload.items;

import com.fenranor.lookups.ActionType;
import com.fenranor.lookups.ClusterInfo;

/**
 * A subscribe or unsubscribe item that can be added to the lookup map
 * 
 */
public class ClusterAssignmentItem extends LookupItem {

	private String projectId;
	private String clusterId;
	private ClusterInfo clusterInfo;
	
	public ClusterAssignmentItem() {}
	
	public ClusterAssignmentItem(String projectId, String clusterId) {
		// Delegates with a null ClusterInfo, so getClusterInfo returns null for items built this
		// way.
		this(projectId, clusterId, null);
	}
	
	public ClusterAssignmentItem(String projectId, String clusterId, ClusterInfo clusterInfo) {
		this.projectId = projectId;
		this.clusterId = clusterId;
		this.clusterInfo = clusterInfo;
	}
	
	public String getProjectId() {
		return this.projectId;
	}
	
	public String getClusterId() {
		return this.clusterId;
	}

	public ClusterInfo getClusterInfo() {
		return this.clusterInfo;
	}
	
	public String toString() {
		// Only ADDED reads as assigned; MODIFIED, DELETED and an unset null action all fall
		// through to the unassigned text.
		if (ActionType.ADDED.equals(this.actionType))
			return "Cluster: " + clusterId + " assigned to Project: " + projectId;
			
		return "Cluster: " + clusterId + " unassigned from Project: " + projectId;
	}

}
