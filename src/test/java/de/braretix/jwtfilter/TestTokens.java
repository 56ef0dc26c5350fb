/*
 * Holds one HMAC key cache shared by a generator and a verifier. Because of that sharing, tokens
 * from token() pass VERIFIER, and cookies reissued by the refresh filter can be verified in the
 * filter tests.
 */
package de.braretix.jwtfilter;

import de.braretix.jwtfilter.generator.JwtClaimsBuilder;
import de.braretix.jwtfilter.generator.JwtGenerator;
import de.braretix.jwtfilter.generator.JwtGenerators;
import de.braretix.jwtfilter.keys.SecretKeyCache;
import de.braretix.jwtfilter.verifier.JwtVerificationConstraintBuilder;
import de.braretix.jwtfilter.verifier.JwtVerifier;
import de.braretix.jwtfilter.verifier.JwtVerifiers;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * One HS256 key, with the generator and verifier on it, shared by the filter tests.
 */
@ParametersAreNonnullByDefault
final class TestTokens {

    /**
     * 32 ASCII characters give 32 bytes; KeyCachesTest shows that a 31-byte secret is refused.
     */
    private static final byte[] SECRET = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    private static final SecretKeyCache KEYS = new SecretKeyCache(() -> Optional.of(SECRET));

    static final JwtGenerator GENERATOR = JwtGenerators.createPlaintextSignedJwtGenerator(KEYS);

    static final JwtVerifier VERIFIER = JwtVerifiers.createSignedPlaintextTokenVerifier(KEYS);

    private TestTokens() {}

    /**
     * Returns a signed token for the subject with the custom claim role=admin and 30 minutes of
     * lifetime.
     */
    @Nonnull
    static String token(String subject) throws Exception {
        // Each call yields a new token for the subject, so tests can build differing tokens, as
        // for subjects 42 and 43.
        return GENERATOR.generateJWT(
                new JwtClaimsBuilder().withSubject(subject).withCustomClaim("role", "admin").withLifetime(30));
    }

    @Nonnull
    static JwtAuthenticationToken authentication(String token) throws Exception {
        // Verifies with no extra constraints and wraps the claims in the authentication type that
        // the refresh filter acts on.
        return new JwtAuthenticationToken(VERIFIER.verify(new JwtVerificationConstraintBuilder(), token));
    }
}
