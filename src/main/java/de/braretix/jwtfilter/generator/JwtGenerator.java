/*
 * Turns the claims collected by a JwtClaimsBuilder into a compact token string; key-loading and
 * JOSE failures surface as checked exceptions.
 */
package de.braretix.jwtfilter.generator;

import de.braretix.jwtfilter.keys.JwtKeyLoadingException;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.jose4j.lang.JoseException;

@ParametersAreNonnullByDefault
public interface JwtGenerator {
    @Nonnull
    String generateJWT(JwtClaimsBuilder claimsBuilder) throws JoseException, JwtKeyLoadingException;
}
