/*
 * Shared constants for token lifetime and the JOSE algorithm identifiers used by the generators.
 * DEFAULT_TOKEN_LIFETIME works out to 365 × 1440 = 525600 minutes.
 */
package de.braretix.jwtfilter.generator;

import java.util.concurrent.TimeUnit;

public final class TokenProperties {
    /**
     * Default time, JWT tokens are valid if {@link JwtClaimsBuilder#withLifetime(long)} is not used
     */
    public static final long DEFAULT_TOKEN_LIFETIME = TimeUnit.DAYS.toMinutes(365);

    public static final int DEFAULT_ALLOWED_CLOCK_SKEW_IN_SECONDS = 10;

    /**
     * EncryptedJwtGenerator uses these three values together: key management and content
     * encryption for the outer JWE, and signing for the inner JWS.
     */
    public static final String ENCRYPTED_TOKEN_KEY_MANAGEMENT_ALGORITHM = "RSA-OAEP-256";
    public static final String ENCRYPTED_TOKEN_SIGNING_ALGORITHM = "RS256";
    public static final String ENCRYPTED_TOKEN_CONTENT_ENCRYPTION_ALGORITHM = "A128CBC-HS256";

    public static final String PLAINTEXT_SIGNED_TOKEN_SIGNING_ALGORITHM = "HS256";

    static final String CONTENT_TYPE_HEADER = "JWT";

    private TokenProperties() {}
}
