package com.fenranor.lookups;

/**
 * Enumerates the states that a Cluster can be on
 * 
 */
public enum ClusterState {
	/**
	 * Cluster is available and can be accessed
	 */
	AVAILABLE,
	/**
	 * Cluster is currently not available
	 */
	UNAVAILABLE;
}
