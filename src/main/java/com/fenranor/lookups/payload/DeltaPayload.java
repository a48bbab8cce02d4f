package com.fenranor.lookups.payload;

import com.fenranor.lookups.payload.items.LookupItem;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The payload message containing a delta of items made to the lookup map
 * 
 */
public class DeltaPayload
		implements LookupPayload {

	/**
	 * Lets several threads add items without locking. Items keep insertion order, and a null item
	 * is rejected with NullPointerException.
	 */
	private ConcurrentLinkedQueue<LookupItem> items;
	
	public DeltaPayload() {
		this.items = new ConcurrentLinkedQueue<>();
	}
	
	public void addItem(LookupItem item) {
		this.items.add(item);
	}
	
	public ConcurrentLinkedQueue<LookupItem> getItems() {
		return this.items;
	}
	
}
