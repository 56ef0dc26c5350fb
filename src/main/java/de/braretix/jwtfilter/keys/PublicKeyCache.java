package de.braretix.jwtfilter.keys;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Gets and caches public and private keys from providers. Clients can configure whether the provider is an in-process
 * operation or a network call by providing in-process or network {@link KeyMaterialProvider}s. Two keys are considered
 * to be different iff their key material is different. Public as well as private keys are cached and a new key is
 * only created when the provided key material is not yet part of the cache.
 */
@ParametersAreNonnullByDefault
public final class PublicKeyCache {
    /**
     * Private keys are read as PKCS#8-encoded RSA key material.
     */
    private final KeyCache<PrivateKey> _privateKeyCache = new KeyCache<>((keyMaterial) -> {
        KeyFactory keyFactory = getRSAKeyFactory();
        try {
            return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyMaterial));
        } catch (InvalidKeySpecException exception) {
            // A malformed key spec is wrapped in JwtKeyLoadingException, so callers only handle
            // the one checked type.
            throw getUnexpectedErrorException(exception);
        }
    });

    /**
     * Public keys are read as X.509 SubjectPublicKeyInfo-encoded RSA key material.
     */
    private final KeyCache<PublicKey> _publicKeyCache = new KeyCache<>((keyMaterial) -> {
        KeyFactory keyFactory = getRSAKeyFactory();
        try {
            return keyFactory.generatePublic(new X509EncodedKeySpec(keyMaterial));
        } catch (InvalidKeySpecException exception) {
            throw getUnexpectedErrorException(exception);
        }
    });

    /**
     * A provider is asked again on every getter call, so a rotated key is picked up on the next
     * request. Only unchanged material is served from the cache.
     */
    private final KeyMaterialProvider _privateKeyMaterialProvider;
    private final KeyMaterialProvider _publicKeyMaterialProvider;

    /**
     * Creates a new key cache instance.
     *
     * @param privateKeyMaterialProvider A function to obtain the raw private key. Keys can either stem from in-process operations or
     *                                   from network calls, such as key vault getSecret
     * @param publicKeyMaterialProvider A function to obtain the raw public key. Keys can either stem from in-process operations
     *                                  or from network calls, such as key vault getSecret
     */
    public PublicKeyCache(KeyMaterialProvider privateKeyMaterialProvider, KeyMaterialProvider publicKeyMaterialProvider) {
        _privateKeyMaterialProvider = privateKeyMaterialProvider;
        _publicKeyMaterialProvider = publicKeyMaterialProvider;
    }

    @Nonnull
    private static KeyFactory getRSAKeyFactory() throws JwtKeyLoadingException {
        try {
            // A new KeyFactory is fetched for each key creation, and that happens only on a cache
            // miss.
            return KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException exception) {
            throw getUnexpectedErrorException(exception);
        }
    }

    @Nonnull
    private static JwtKeyLoadingException getUnexpectedErrorException(Exception exception) {
        return new JwtKeyLoadingException("Unexpected error while loading JWT keys", exception);
    }

    /**
     * Gets the private RSA key to decrypt an encrypted JWT. The underlying cryptography {@link PrivateKey} is cached as long as
     * the underlying key material does not change.
     *
     * @return An RSA {@link PrivateKey} used to decrypt encrypted JWTs.
     */
    @Nonnull
    public PrivateKey getPrivateKey() throws JwtKeyLoadingException {
        // An empty Optional from the provider is a load failure. The message calls it null even
        // though the cause is an empty Optional.
        byte[] keyMaterial = _privateKeyMaterialProvider
                .getKeyMaterial()
                .orElseThrow(() -> new JwtKeyLoadingException("Loaded private key is null."));

        // The private and public caches are separate, so a change in one key's material does not
        // evict the other key.
        return _privateKeyCache.getKey(keyMaterial);
    }

    /**
     * Gets the public key to encrypt or verify JWT claims.
     *
     * @return The RSA {@link PublicKey} used to encrypt or verify JWT claims.
     */
    @Nonnull
    public PublicKey getPublicKey() throws JwtKeyLoadingException {
        byte[] keyMaterial = _publicKeyMaterialProvider
                .getKeyMaterial()
                .orElseThrow(() -> new JwtKeyLoadingException("Loaded public key is null."));

        return _publicKeyCache.getKey(keyMaterial);
    }
}
