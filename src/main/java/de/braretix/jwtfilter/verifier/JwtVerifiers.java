package de.braretix.jwtfilter.verifier;

import de.braretix.jwtfilter.keys.PublicKeyCache;
import de.braretix.jwtfilter.keys.SecretKeyCache;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Provides support to instantiate JWT verifiers for certain use cases.
 */
@ParametersAreNonnullByDefault
public final class JwtVerifiers {
    /**
     * Holds only static factories and is never instantiated.
     */
    private JwtVerifiers() {
    }

    /**
     * Creates a new JWT verifier to verify encrypted and signed JSON Web Tokens.
     *
     * @param keyCache Provides the cryptography keys.
     * @return A JWT verifier for signed, asymmetrically encrypted JSON Web Tokens (JWE).
     */
    @Nonnull
    public static JwtVerifier createEncryptedTokenVerifier(PublicKeyCache keyCache) {
        // Each call wraps the given cache. Verifiers built from the same PublicKeyCache share its
        // cached keys.
        return new AsymmetricallyEncryptedJwtVerifier(keyCache);
    }

    /**
     * Creates a new JWT verifier to verify unencrypted and symmetrically signed JSON Web Tokens.
     *
     * @param keyCache Provides the cryptography keys.
     * @return A JWT verifier for unencrypted, symmetrically signed JSON Web Tokens (JWS).
     */
    @Nonnull
    public static JwtVerifier createSignedPlaintextTokenVerifier(SecretKeyCache keyCache) {
        // The returned verifier accepts only HS256-signed, unencrypted tokens. Its key must be
        // exactly 32 bytes, as SecretKeyCache enforces.
        return new SymetricallySignedPlaintextJwtVerifier(keyCache);
    }
}
