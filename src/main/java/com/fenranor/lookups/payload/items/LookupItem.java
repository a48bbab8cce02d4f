package com.fenranor.lookups.payload.items;

import com.fenranor.lookups.ActionType;

/**
 * Contains data for a lookup item that can be added/replaced/deleted from the
 * internal lookup for the CFX Engine
 * 
 */
public class LookupItem {

	protected long lastUpdateTime;
	protected ActionType actionType;	
	private boolean processed;
	
	/**
	 * The time is taken once, in epoch milliseconds, when the item is built and is never
	 * refreshed. The action type stays null until setActionType is called.
	 */
	protected LookupItem() {
		this.lastUpdateTime = System.currentTimeMillis();
		this.processed = false;
	}
	
	public long getLastUpdateTime() {
		return this.lastUpdateTime;
	}
	
	/**
	 * Gets the {@code ActionType} that this item will perform when sent for
	 * processing
	 */
	public ActionType getActionType() {
		return this.actionType;
	}
	
	public LookupItem setActionType(ActionType actionType) {
		this.actionType = actionType;
		return this;
	}
	
	/**
	 * Indicates whether this item previously has been processed
	 */
	public boolean isProcessed() {
		return this.processed;
	}
	
	/**
	 * Sets whether this item has been processed
	 */
	public void setProcessed(boolean value) {
		this.processed = value;
	}
	
}
