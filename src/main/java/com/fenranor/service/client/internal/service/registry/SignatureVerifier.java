/*
 * Checks that a registry answer's Base64 signature is a SHA256withRSA signature over the UTF-8
 * bytes of its response text, for the given public key.
 */
package com.fenranor.service.client.internal.service.registry;

import com.fenranor.http.msg.SignedResponseContainer;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;

public class SignatureVerifier {

    // true when the container's signature is the SHA256withRSA signature of its response made with the key's pair
    public static boolean verify(PublicKey publicKey, SignedResponseContainer container)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        // A container missing either part fails the check instead of throwing.
        if (container.getSignature() == null || container.getResponse() == null) {
            return false;
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey);
        signature.update(container.getResponse().getBytes(StandardCharsets.UTF_8));
        // A signature that isn't valid Base64 makes decode throw IllegalArgumentException, which
        // is not among the declared exceptions.
        return signature.verify(Base64.getDecoder().decode(container.getSignature()));
    }
}
