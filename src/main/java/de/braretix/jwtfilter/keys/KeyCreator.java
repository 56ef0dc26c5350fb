package de.braretix.jwtfilter.keys;

import java.security.Key;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A functional interface used by {@link KeyCache}. Implementations create a instance of {@link K} from raw key
 * material.
 *
 * @param <K> The type of the key to be created.
 */
@ParametersAreNonnullByDefault
interface KeyCreator<K extends Key> {
    /**
     * Creates a new cryptography {@link Key} of appropriate type from raw key material.
     *
     * @param keyMaterial The raw key material used to create.
     * @return The newly created cryptography key.
     */
    @Nonnull K createKey(byte[] keyMaterial) throws JwtKeyLoadingException;
}
