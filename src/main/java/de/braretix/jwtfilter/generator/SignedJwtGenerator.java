/*
 * Produces a signed but unencrypted JWT. The claims JSON becomes the JWS payload, which is signed
 * with the cache's secret key under HS256 and returned in compact form, so anyone holding the
 * token can read its claims.
 */
package de.braretix.jwtfilter.generator;

import de.braretix.jwtfilter.keys.JwtKeyLoadingException;
import de.braretix.jwtfilter.keys.SecretKeyCache;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;

@ParametersAreNonnullByDefault
final class SignedJwtGenerator implements JwtGenerator {

    private final SecretKeyCache _keyCache;

    SignedJwtGenerator(SecretKeyCache keyCache) {_keyCache = keyCache;}

    @Override
    @Nonnull
    public String generateJWT(JwtClaimsBuilder claimsBuilder) throws JoseException, JwtKeyLoadingException {
        // create() runs on each call, giving each token a fresh ID and timestamps.
        JwtClaims claims = claimsBuilder.create();

        JsonWebSignature jsonWebSignature = new JsonWebSignature();
        jsonWebSignature.setPayload(claims.toJson());
        jsonWebSignature.setKey(_keyCache.getSecretKey());
        jsonWebSignature.setAlgorithmHeaderValue(TokenProperties.PLAINTEXT_SIGNED_TOKEN_SIGNING_ALGORITHM);
        return jsonWebSignature.getCompactSerialization();
    }
}
