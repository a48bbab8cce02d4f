package com.fenranor.lookups.payload;

import com.fenranor.lookups.ClusterInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains a complete cache of lookup data used to send to consumer during
 * initial connection
 * 
 */
public class CompletePayload
		implements LookupPayload {
	
	/**
	 * A Map containing all Authorized Projects and their Clusters
	 */
	private Map<String, List<ClusterInfo>> map;
	
	/**
	 * The map starts empty, and getMap returns it directly, so callers fill it in place.
	 */
	public CompletePayload() {
		this.map = new HashMap<>();
	}
	
	public Map<String, List<ClusterInfo>> getMap() {
		return this.map;
	}

}
