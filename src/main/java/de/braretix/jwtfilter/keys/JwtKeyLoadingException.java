package de.braretix.jwtfilter.keys;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Thrown when key material cannot be loaded or turned into a cryptographic key.
 */
@ParametersAreNonnullByDefault
public class JwtKeyLoadingException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every caller of a key cache getter has to handle missing or malformed material.
     */
    public JwtKeyLoadingException(String message) {
        super(message);
    }

    public JwtKeyLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
