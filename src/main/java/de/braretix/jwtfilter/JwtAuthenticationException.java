/*
 * Signals that a request's JWT was missing, empty or failed verification; the processing filter
 * catches it, logs it and lets the request continue unauthenticated.
 */
package de.braretix.jwtfilter;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.security.core.AuthenticationException;

@ParametersAreNonnullByDefault
class JwtAuthenticationException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    JwtAuthenticationException(String errorMessage) {
        super(errorMessage);
    }
}
