package com.fenranor.service.boundary;

/**
 * Constant order fixes ordinal(). Reordering changes any value stored or compared by ordinal.
 */
public enum Protocol {
	TCP,
	/** only HTTP */
	HTTP,
	/** <b>all</b> traffic*/
	ALL
}
