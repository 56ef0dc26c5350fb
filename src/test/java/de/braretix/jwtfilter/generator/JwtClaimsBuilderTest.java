/*
 * Checks two JwtClaimsBuilder rules: a lifetime and an explicit expiration time cannot both be
 * set, in either order, and without either the default lifetime applies.
 */
package de.braretix.jwtfilter.generator;

import java.util.concurrent.TimeUnit;

import javax.annotation.ParametersAreNonnullByDefault;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

@ParametersAreNonnullByDefault
class JwtClaimsBuilderTest {

    @Test
    void lifetimeAndExpirationTimeExcludeEachOther() {
        assertThrows(IllegalStateException.class,
                () -> new JwtClaimsBuilder().withLifetime(5).withExpirationTime(NumericDate.now()));
        assertThrows(IllegalStateException.class,
                () -> new JwtClaimsBuilder().withExpirationTime(NumericDate.now()).withLifetime(5));
    }

    @Test
    void defaultLifetimeApplies() throws Exception {
        JwtClaims claims = new JwtClaimsBuilder().create();

        // Expiry minus issue time, in seconds; DEFAULT_TOKEN_LIFETIME is in minutes, hence the
        // conversion, compared with one second of tolerance.
        long lifetimeInSeconds = claims.getExpirationTime().getValue() - claims.getIssuedAt().getValue();
        assertEquals(TimeUnit.MINUTES.toSeconds(TokenProperties.DEFAULT_TOKEN_LIFETIME), lifetimeInSeconds, 1);
    }
}
