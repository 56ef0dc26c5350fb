package de.braretix.jwtfilter.keys;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Represents a functional interface that returns the key material of a certain key.
 */
@ParametersAreNonnullByDefault
public interface KeyMaterialProvider {
    /**
     * Returns the key material of a certain key.
     *
     * @return The key material of a certain key.
     */
    @Nonnull
    Optional<byte[]> getKeyMaterial();
}
