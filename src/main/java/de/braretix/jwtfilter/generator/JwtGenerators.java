package de.braretix.jwtfilter.generator;

import de.braretix.jwtfilter.keys.PublicKeyCache;
import de.braretix.jwtfilter.keys.SecretKeyCache;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * This class provides various generators that allow you to create your own JWT tokens to be sent.
 */
@ParametersAreNonnullByDefault
public final class JwtGenerators {

    private JwtGenerators() {}

    /**
     * This method will return a JWT Generator, that creates signed (but not encrypted) tokens.
     */
    @Nonnull
    public static JwtGenerator createPlaintextSignedJwtGenerator(SecretKeyCache keyCache) {
        // HS256 tokens need the same secret key on the verifying side.
        return new SignedJwtGenerator(keyCache);
    }

    /**
     * This method will return a JWT Generator, that creates signed and encrypted tokens.
     * Use this if the token contains sensitive data that you cannot risk to be readable.
     */
    @Nonnull
    public static JwtGenerator createEncryptedJwtGenerator(PublicKeyCache keyCache) {
        // The public key cache must also provide the private key, which is used for signing.
        return new EncryptedJwtGenerator(keyCache);
    }

}
