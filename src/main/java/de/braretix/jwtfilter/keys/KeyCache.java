package de.braretix.jwtfilter.keys;

import com.google.common.collect.ImmutableMap;

import java.security.Key;
import java.util.Base64;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Loads and caches cryptographic keys of type K. Two keys are considered to be different iff their key material is
 * different. Keys are instantiated by implementation of {@link KeyCreator}.
 *
 * @param <K> The type of the key, which is instantiated by a {@link KeyCreator}.
 */
@ParametersAreNonnullByDefault
final class KeyCache<K extends Key> {
    private final KeyCreator<K> _keyCreator;
    /**
     * Holds at most one entry, so a change in key material replaces the previous key rather than
     * adding to the cache. Starts empty, so the first lookup always creates a key.
     */
    private ImmutableMap<String, K> _cachedKey = ImmutableMap.of();

    KeyCache(KeyCreator<K> keyCreator) {
        _keyCreator = keyCreator;
    }

    @Nonnull K getKey(byte[] keyMaterial) throws JwtKeyLoadingException {
        // Arrays compare by identity, so the bytes are Base64-encoded to get a String key with
        // value equality. The same bytes in a new array therefore hit the cache.
        String encodedKeyMaterial = Base64.getEncoder().encodeToString(keyMaterial);

        Optional<K> cachedKey = Optional.ofNullable(_cachedKey.get(encodedKeyMaterial));

        return cachedKey.isPresent() ? cachedKey.get() : createAndReturnKey(keyMaterial);
    }

    @Nonnull
    private K createAndReturnKey(byte[] keyMaterial) throws JwtKeyLoadingException {
        // Runs before the cache is touched, so a creator that throws leaves the previous entry in
        // place.
        K key = _keyCreator.createKey(keyMaterial);
        String encodedKeyMaterial = Base64.getEncoder().encodeToString(keyMaterial);

        // Cache the key for consecutive reads.
        _cachedKey = ImmutableMap.of(encodedKeyMaterial, key);

        return key;
    }
}
