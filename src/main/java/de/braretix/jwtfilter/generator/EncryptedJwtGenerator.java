/*
 * Produces a nested JWT. The claims are first signed with the cache's private key as a JWS, then
 * the compact JWS is encrypted as a JWE with the cache's public key. Each call runs
 * claimsBuilder.create(), so every token gets its own JWT ID and issue time.
 */
package de.braretix.jwtfilter.generator;

import de.braretix.jwtfilter.keys.JwtKeyLoadingException;
import de.braretix.jwtfilter.keys.PublicKeyCache;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;

@ParametersAreNonnullByDefault
final class EncryptedJwtGenerator implements JwtGenerator {

    private final PublicKeyCache _keyCache;

    EncryptedJwtGenerator(PublicKeyCache keyCache) {_keyCache = keyCache;}

    @Override
    @Nonnull
    public String generateJWT(JwtClaimsBuilder claimsBuilder) throws JoseException, JwtKeyLoadingException {
        JwtClaims claims = claimsBuilder.create();

        final PrivateKey signingKey = _keyCache.getPrivateKey();
        final JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(signingKey);
        jws.setAlgorithmHeaderValue(TokenProperties.ENCRYPTED_TOKEN_SIGNING_ALGORITHM);
        // The inner signed token becomes the JWE payload, and the content type header set below
        // marks that payload as a JWT.
        final String innerJwt = jws.getCompactSerialization();


        final PublicKey encryptionKey = _keyCache.getPublicKey();
        final JsonWebEncryption jwe = new JsonWebEncryption();
        jwe.setKey(encryptionKey);
        jwe.setAlgorithmHeaderValue(TokenProperties.ENCRYPTED_TOKEN_KEY_MANAGEMENT_ALGORITHM);
        jwe.setEncryptionMethodHeaderParameter(TokenProperties.ENCRYPTED_TOKEN_CONTENT_ENCRYPTION_ALGORITHM);
        jwe.setContentTypeHeaderValue(TokenProperties.CONTENT_TYPE_HEADER);
        jwe.setPayload(innerJwt);
        return jwe.getCompactSerialization();
    }
}
