/*
 * Servlet exception for a JWT cookie that cannot be refreshed, because the token has no expiration
 * or a new token cannot be built; it propagates out of the refresh filter.
 */
package de.braretix.jwtfilter;

import jakarta.servlet.ServletException;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
class JwtCookieRefreshException extends ServletException {

    private static final long serialVersionUID = 1L;

    JwtCookieRefreshException(String msg) {
        super(msg);
    }

    JwtCookieRefreshException(String msg, Throwable rootCause) {
        super(msg, rootCause);
    }
}
