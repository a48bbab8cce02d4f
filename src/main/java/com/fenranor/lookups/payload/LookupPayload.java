package com.fenranor.lookups.payload;

/**
 * Represents a Payload message that is sent after Map changes have been made
 * 
 */
public interface LookupPayload { }
