package de.braretix.jwtfilter.verifier;

import de.braretix.jwtfilter.keys.JwtKeyLoadingException;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;

/**
 * Represents a complete abstraction over JSON Web Token verification. Verifications for private key encrypted and signed tokens and public signed tokens can be
 * instantiated by factory methods in {@link JwtVerifiers}.
 */
@ParametersAreNonnullByDefault
public interface JwtVerifier {
    /**
     * Verifies a JSON Web Token and returns its claims.
     *
     * @param constraintBuilder Pre-configured JWT constraints.
     * @param jwt               A JSON Web Token to be verified.
     * @return The claims asserted by the JWT. These are still untrusted claims.
     */
    @Nonnull
    JwtClaims verify(JwtVerificationConstraintBuilder constraintBuilder, String jwt)
            throws InvalidJwtException, JwtKeyLoadingException;
}
