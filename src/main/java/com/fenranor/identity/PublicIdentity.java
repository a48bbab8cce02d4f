/*
 * Serializable holder of one string, returned by getPublicIdentity and set by a setter that
 * returns this for chaining.
 */
package com.fenranor.identity;

import java.io.Serializable;

public class PublicIdentity
		implements IsPublic, Serializable {
	
	protected String publicIdentity;

	@Override
	public String getPublicIdentity() {
		return this.publicIdentity;
	}

	public PublicIdentity setPublicIdentity(String publicIdentity) {
		this.publicIdentity = publicIdentity;
		return this;
	}

}
