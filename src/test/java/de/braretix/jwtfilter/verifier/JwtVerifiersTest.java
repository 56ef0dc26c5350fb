/*
 * Round-trips claims through the signed (HMAC) and the encrypted (RSA) generator and verifier
 * pairs, then checks which tokens the verifiers refuse. Each refusal surfaces as
 * InvalidJwtException: a token signed with another key, an expired token, a signed token handed to
 * the encrypted verifier, and tokens that break the subject, issuer or future-validity
 * constraints. The signed pair shares one static key cache, while each encrypted case makes its
 * own RSA key pair.
 */
package de.braretix.jwtfilter.verifier;

import de.braretix.jwtfilter.generator.JwtClaimsBuilder;
import de.braretix.jwtfilter.generator.JwtGenerator;
import de.braretix.jwtfilter.generator.JwtGenerators;
import de.braretix.jwtfilter.keys.PublicKeyCache;
import de.braretix.jwtfilter.keys.SecretKeyCache;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

@ParametersAreNonnullByDefault
class JwtVerifiersTest {

    private static final SecretKeyCache SECRET_KEYS = new SecretKeyCache(
            () -> Optional.of("0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII)));

    private static final JwtGenerator SIGNED_GENERATOR = JwtGenerators.createPlaintextSignedJwtGenerator(SECRET_KEYS);

    private static final JwtVerifier SIGNED_VERIFIER = JwtVerifiers.createSignedPlaintextTokenVerifier(SECRET_KEYS);

    @Test
    void signedTokenVerifies() throws Exception {
        String jwt = SIGNED_GENERATOR.generateJWT(claims());

        assertClaims(SIGNED_VERIFIER.verify(new JwtVerificationConstraintBuilder(), jwt));
    }

    @Test
    void encryptedTokenVerifies() throws Exception {
        PublicKeyCache keys = rsaKeys();
        String jwt = JwtGenerators.createEncryptedJwtGenerator(keys).generateJWT(claims());

        // A compact JWE has five dot-separated parts (header, encrypted key, IV, ciphertext and
        // tag), against three for a signed JWS, so this shows the token really was encrypted.
        assertEquals(5, jwt.split("\\.").length);
        assertClaims(JwtVerifiers.createEncryptedTokenVerifier(keys).verify(new JwtVerificationConstraintBuilder(), jwt));
    }

    @Test
    void constraintsRefuseTokens() throws Exception {
        // A token that meets all three constraints passes first, so each failure below comes from
        // the one constraint it breaks.
        SIGNED_VERIFIER.verify(new JwtVerificationConstraintBuilder()
                .withRequireSubject().withExpectedIssuer("issuer").withMaxFutureValidity(30),
                SIGNED_GENERATOR.generateJWT(claims()));

        // An empty builder gives no subject but still the default lifetime.
        String withoutSubject = SIGNED_GENERATOR.generateJWT(new JwtClaimsBuilder());
        assertThrows(InvalidJwtException.class,
                () -> SIGNED_VERIFIER.verify(new JwtVerificationConstraintBuilder().withRequireSubject(), withoutSubject));
        String otherIssuer = SIGNED_GENERATOR.generateJWT(new JwtClaimsBuilder().withIssuer("other"));
        assertThrows(InvalidJwtException.class,
                () -> SIGNED_VERIFIER.verify(new JwtVerificationConstraintBuilder().withExpectedIssuer("issuer"), otherIssuer));
        // A 60-minute lifetime exceeds the maximum future validity of 30 minutes.
        String longLived = SIGNED_GENERATOR.generateJWT(new JwtClaimsBuilder().withLifetime(60));
        assertThrows(InvalidJwtException.class,
                () -> SIGNED_VERIFIER.verify(new JwtVerificationConstraintBuilder().withMaxFutureValidity(30), longLived));
    }

    @Test
    void invalidTokensAreRefused() throws Exception {
        // Same length as a valid secret but with other bytes than SECRET_KEYS, so the signature
        // check fails.
        SecretKeyCache otherKeys = new SecretKeyCache(() -> Optional.of(new byte[SecretKeyCache.SECURE_KEY_BYTES_LENGTH]));
        String otherKeyToken = JwtGenerators.createPlaintextSignedJwtGenerator(otherKeys).generateJWT(claims());
        assertThrows(InvalidJwtException.class,
                () -> SIGNED_VERIFIER.verify(new JwtVerificationConstraintBuilder(), otherKeyToken));

        // The expiry is set 60 seconds in the past.
        String expired = SIGNED_GENERATOR.generateJWT(new JwtClaimsBuilder()
                .withExpirationTime(NumericDate.fromSeconds(NumericDate.now().getValue() - 60)));
        assertThrows(InvalidJwtException.class, () -> SIGNED_VERIFIER.verify(new JwtVerificationConstraintBuilder(), expired));

        String signed = SIGNED_GENERATOR.generateJWT(claims());
        // A fresh RSA pair; the three-part signed token is not a JWE, so this verifier refuses it.
        JwtVerifier encryptedVerifier = JwtVerifiers.createEncryptedTokenVerifier(rsaKeys());
        assertThrows(InvalidJwtException.class, () -> encryptedVerifier.verify(new JwtVerificationConstraintBuilder(), signed));
    }

    @Nonnull
    private static JwtClaimsBuilder claims() {
        // The issuer value matches the expected-issuer constraint, and the 30-minute lifetime fits
        // both assertClaims and the maximum future validity of 30.
        return new JwtClaimsBuilder().withSubject("42").withIssuer("issuer").withCustomClaim("role", "admin").withLifetime(30);
    }

    private static void assertClaims(JwtClaims claims) throws Exception {
        assertEquals("42", claims.getSubject());
        assertEquals("issuer", claims.getIssuer());
        assertEquals("admin", claims.getClaimValue("role"));
        // 30 minutes is 1800 seconds between issued-at and expiry, allowing one second of
        // tolerance.
        assertEquals(30 * 60, claims.getExpirationTime().getValue() - claims.getIssuedAt().getValue(), 1);
    }

    /**
     * Makes a new RSA key pair and hands its PKCS#8 private and X.509 public bytes to a cache.
     */
    @Nonnull
    private static PublicKeyCache rsaKeys() throws NoSuchAlgorithmException {
        // A 2048-bit pair is made on each call, so two calls give caches with unrelated keys.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        return new PublicKeyCache(() -> Optional.of(pair.getPrivate().getEncoded()),
                () -> Optional.of(pair.getPublic().getEncoded()));
    }
}
