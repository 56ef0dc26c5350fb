/*
 * Tests the key caches: SecretKeyCache rebuilds its HMAC key only when the supplied bytes change,
 * and both caches report bad or missing material as JwtKeyLoadingException when a key is
 * requested.
 */
package de.braretix.jwtfilter.keys;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.ParametersAreNonnullByDefault;

import org.jose4j.keys.HmacKey;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

@ParametersAreNonnullByDefault
class KeyCachesTest {

    @Test
    void secretKeyIsCachedUntilMaterialChanges() throws Exception {
        AtomicReference<byte[]> material = new AtomicReference<>(new byte[SecretKeyCache.SECURE_KEY_BYTES_LENGTH]);
        // The supplier hands out a new copy on each call, so getting back the same key object
        // proves the cache compares contents rather than array identity.
        SecretKeyCache cache = new SecretKeyCache(() -> Optional.of(material.get().clone()));

        HmacKey first = cache.getSecretKey();
        assertSame(first, cache.getSecretKey());

        // Differs from the first material in one byte, which is enough to force a new key.
        byte[] changed = new byte[SecretKeyCache.SECURE_KEY_BYTES_LENGTH];
        changed[0] = 1;
        material.set(changed);
        HmacKey second = cache.getSecretKey();
        assertNotSame(first, second);
        assertArrayEquals(changed, second.getEncoded());
    }

    @Test
    void badMaterialFailsToLoad() {
        // A 31-byte secret and an empty supplier both fail to load.
        assertThrows(JwtKeyLoadingException.class, () -> new SecretKeyCache(() -> Optional.of(new byte[31])).getSecretKey());
        assertThrows(JwtKeyLoadingException.class, () -> new SecretKeyCache(Optional::empty).getSecretKey());

        // Built outside assertThrows, so construction itself does not throw; the three bytes fail
        // as either key only once a getter runs.
        PublicKeyCache malformed = new PublicKeyCache(() -> Optional.of(new byte[] {1, 2, 3}), () -> Optional.of(new byte[] {1, 2, 3}));
        assertThrows(JwtKeyLoadingException.class, malformed::getPrivateKey);
        assertThrows(JwtKeyLoadingException.class, malformed::getPublicKey);
    }
}
