package de.braretix.jwtfilter.keys;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.jose4j.keys.HmacKey;

/**
 * Gets and caches secret keys from providers. Clients can configure whether the provider is an in-process operation or a network call by providing
 * in-process or network {@link KeyMaterialProvider}s. Two keys are considered to be different iff their key material is different. A new secret key
 * is only created when the provided key material is not yet part of the cache.
 */
@ParametersAreNonnullByDefault
public final class SecretKeyCache {
    /**
     * HS256 is used with exactly this many bytes, that is 32 bytes or 256 bits. Shorter or longer
     * material is rejected.
     */
    public static final int SECURE_KEY_BYTES_LENGTH = 32; // 256-bits secure key.
    private final KeyMaterialProvider _keyMaterialProvider;
    /**
     * The length check runs inside the creator, so it runs only on a cache miss. Material that has
     * been accepted once is not checked again until it changes.
     */
    private final KeyCache<HmacKey> _keyCache = new KeyCache<>((keyMaterial) -> {
        if (keyMaterial.length != SECURE_KEY_BYTES_LENGTH)
            throw new JwtKeyLoadingException("Expected key material of " + SECURE_KEY_BYTES_LENGTH + " byte length. "
                    + "Received " + keyMaterial.length + " bytes.");

        return new HmacKey(keyMaterial);
    });

    /**
     * Creates a new key cache instance.
     *
     * @param keyMaterialProvider A function to obtain the secret key. Keys can either stem from in-process operations or from network calls, such as key vault getSecret.
     */
    public SecretKeyCache(KeyMaterialProvider keyMaterialProvider) {
        _keyMaterialProvider = keyMaterialProvider;
    }

    /**
     * Gets the sign or verification key to sign or verify a JWT. The underlying cryptography {@link HmacKey} is cached as long as the underlying
     * key material does not change.
     *
     * @return The secret key used by HS256 to sign and verify a JWT.
     */
    @Nonnull
    public HmacKey getSecretKey() throws JwtKeyLoadingException {
        // The provider is asked on every call. New material replaces the cached HmacKey on its
        // next use.
        byte[] keyMaterial = _keyMaterialProvider
                .getKeyMaterial()
                .orElseThrow(() -> new JwtKeyLoadingException("Loaded key material is null."));

        return _keyCache.getKey(keyMaterial);
    }
}
