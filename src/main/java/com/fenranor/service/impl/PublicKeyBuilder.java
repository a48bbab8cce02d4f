/*
 * Turns a Base64 text of an X.509-encoded RSA public key into a PublicKey.
 */
package com.fenranor.service.impl;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class PublicKeyBuilder {

	public static PublicKey build(String encodedPublicKey) throws InvalidKeySpecException, NoSuchAlgorithmException {
		// A null input is reported as InvalidKeySpecException, while invalid Base64 makes the
		// decoder throw IllegalArgumentException instead.
		if (encodedPublicKey == null) {
			throw new InvalidKeySpecException("No public key was sent");
		}
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encodedPublicKey)));
	}
}
