/*
 * Verifies an encrypted and signed JWT. It reads the RSA public verification key and private
 * decryption key from a shared PublicKeyCache, restricts the caller's builder to RS256 signatures,
 * AES-128-CBC-HMAC-SHA256 content encryption and RSA-OAEP-256 key wrapping, then builds the
 * consumer and processes the token into claims.
 */
package de.braretix.jwtfilter.verifier;

import de.braretix.jwtfilter.keys.JwtKeyLoadingException;
import de.braretix.jwtfilter.keys.PublicKeyCache;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.annotation.ParametersAreNonnullByDefault;

import org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers;
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;

/**
 * Verifies models and default constraints for asymmetrically encrypted (asymmetrically signed) JSON Web Tokens.
 */
@ParametersAreNonnullByDefault
final class AsymmetricallyEncryptedJwtVerifier implements JwtVerifier {
    private final PublicKeyCache _keyCache;

    AsymmetricallyEncryptedJwtVerifier(PublicKeyCache keyCache) {
        _keyCache = keyCache;
    }

    @Override
    public JwtClaims verify(JwtVerificationConstraintBuilder constraintBuilder, String jwt)
            throws InvalidJwtException, JwtKeyLoadingException {
        // Both keys are fetched on every call, so changed provider key material applies to the
        // next token, and a failed lookup throws before any parsing.
        PublicKey verificationKey = _keyCache.getPublicKey();
        PrivateKey decryptionKey = _keyCache.getPrivateKey();

        // The caller's builder is mutated in place, so its earlier settings such as issuer or
        // clock skew carry into this consumer.
        JwtConsumer jwtConsumer = constraintBuilder
                .withRequireEncryption(verificationKey, decryptionKey)
                .withSigningAlgorithmConstraint(AlgorithmIdentifiers.RSA_USING_SHA256)
                .withEncryptionAlgorithmConstraint(ContentEncryptionAlgorithmIdentifiers.AES_128_CBC_HMAC_SHA_256)
                .withKeyManagementConstraint(KeyManagementAlgorithmIdentifiers.RSA_OAEP_256)
                .create();

        return jwtConsumer.processToClaims(jwt);
    }
}
