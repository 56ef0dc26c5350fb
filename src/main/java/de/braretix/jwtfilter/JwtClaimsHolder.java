/*
 * Authentication view of a verified JWT that the refresh filter reads to reissue a token.
 * OMITTED_CLAIMS lists the registered claims excluded from the custom-claim map, so they are not
 * copied into a reissued token.
 */
package de.braretix.jwtfilter;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.time.Instant;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.security.core.Authentication;

@ParametersAreNonnullByDefault
public interface JwtClaimsHolder extends Authentication {

    ImmutableSet<String> OMITTED_CLAIMS = ImmutableSet.of("jti", "iat", "nbf", "sub", "exp");

    @Nonnull
    String getSubject();

    @Nonnull
    ImmutableMap<String, Object> getCustomJwtClaims();

    @CheckForNull
    Instant getExpirationTime();
}
