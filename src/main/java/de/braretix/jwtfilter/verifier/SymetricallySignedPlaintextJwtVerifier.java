/*
 * Verifies an unencrypted HS256-signed JWT. It reads the HMAC key from a SecretKeyCache on every
 * call, changes the caller's builder in place to require integrity with that key and to permit
 * only HMAC-SHA256, then uses the built consumer to turn the token into claims.
 */
package de.braretix.jwtfilter.verifier;

import de.braretix.jwtfilter.keys.JwtKeyLoadingException;
import de.braretix.jwtfilter.keys.SecretKeyCache;

import javax.annotation.ParametersAreNonnullByDefault;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;

/**
 * Models and default constraints for unencrypted and symmetrically signed JSON Web Tokens.
 */
@ParametersAreNonnullByDefault
final class SymetricallySignedPlaintextJwtVerifier implements JwtVerifier {
    private final SecretKeyCache _keyCache;

    SymetricallySignedPlaintextJwtVerifier(SecretKeyCache keyCache) {
        _keyCache = keyCache;
    }

    @Override
    public JwtClaims verify(JwtVerificationConstraintBuilder constraintBuilder, String jwt)
            throws InvalidJwtException, JwtKeyLoadingException {
        JwtConsumer jwtConsumer = constraintBuilder
                .withRequireSignatureIntegrity(_keyCache.getSecretKey())
                .withSigningAlgorithmConstraint(AlgorithmIdentifiers.HMAC_SHA256)
                .create();

        // A bad signature, a disallowed algorithm or a failed claim check is reported as
        // InvalidJwtException.
        return jwtConsumer.processToClaims(jwt);
    }
}
