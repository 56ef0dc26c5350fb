/*
 * Verifies raw JWT strings and turns them into JwtAuthenticationToken objects for the processing
 * filter. Every successful result comes from handleToken, which requires a subject and verifies
 * through the shared JwtVerifier. It maps each verification, claim or key-loading failure to one
 * JwtAuthenticationException with a fixed message. The dual-token path verifies both tokens and
 * accepts them only when their principals agree, while the either-token path picks whichever
 * non-empty tokens are present.
 */
package de.braretix.jwtfilter;

import com.google.common.base.Strings;

import de.braretix.jwtfilter.keys.JwtKeyLoadingException;
import de.braretix.jwtfilter.verifier.JwtVerificationConstraintBuilder;
import de.braretix.jwtfilter.verifier.JwtVerifier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;

@ParametersAreNonnullByDefault
final class JwtTokenHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(JwtTokenHandler.class);

    private final JwtVerifier _jwtVerifier;

    public JwtTokenHandler(JwtVerifier jwtVerifier) {
        _jwtVerifier = jwtVerifier;
    }

    @Nonnull
    public static String assertNonEmpty(@Nullable final String token) throws JwtAuthenticationException {
        if (Strings.isNullOrEmpty(token)) {
            throw new JwtAuthenticationException("Expected token was null or empty.");
        }
        return token;
    }

    @Nonnull
    public Authentication handleCookieToken(String cookieToken) throws JwtAuthenticationException {
        // The guard avoids formatting the message when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Authentication attempt with %s cookie.",
                    AbstractJwtAuthenticationProcessingFilter.JWT_COOKIE));
        }

        return handleToken(cookieToken);
    }

    @Nonnull
    public Authentication handleHeaderToken(String headerToken) throws JwtAuthenticationException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Authentication attempt with " + AbstractJwtAuthenticationProcessingFilter.JWT_HEADER
                    + " header.");
        }

        return handleToken(headerToken);
    }

    @Nonnull
    public Authentication handleEitherToken(@Nullable String headerToken, @Nullable String cookieToken)
            throws JwtAuthenticationException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Authentication attempt with either %s header or %s cookie.",
                    AbstractJwtAuthenticationProcessingFilter.JWT_HEADER,
                    AbstractJwtAuthenticationProcessingFilter.JWT_COOKIE));
        }

        // Having both tokens takes precedence, so a request with both must have matching
        // principals; otherwise the single non-empty token is verified.
        if (!Strings.isNullOrEmpty(headerToken) && !Strings.isNullOrEmpty(cookieToken)) {
            return handleDualToken(headerToken, cookieToken);

        } else if (!Strings.isNullOrEmpty(headerToken)) {
            return handleToken(headerToken);

        } else if (!Strings.isNullOrEmpty(cookieToken)) {
            return handleToken(cookieToken);

        } else {
            throw new JwtAuthenticationException("Header and cookie tokens not set.");
        }
    }

    @Nonnull
    public Authentication handleDualToken(String headerToken, String cookieToken) throws JwtAuthenticationException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Authentication attempt with "
                    + AbstractJwtAuthenticationProcessingFilter.JWT_HEADER + " header and %s cookie.",
                    AbstractJwtAuthenticationProcessingFilter.JWT_COOKIE));
        }

        // Both must verify; either one failing throws before the principals are compared.
        final Authentication cookieAuth = handleToken(cookieToken);
        final Authentication headerAuth = handleToken(headerToken);

        // Principals compare as PROFILE,<sub> strings, so two different tokens for the same
        // subject still match.
        if (!headerAuth
                .getPrincipal()
                .equals(cookieAuth.getPrincipal())) {

            throw new JwtAuthenticationException("Tokens do not match.");
        }

        // The cookie's authentication is returned, so its expiration and custom claims are what
        // the refresh filter sees.
        return cookieAuth;
    }

    @Nonnull
    public Authentication handleToken(String token) throws JwtAuthenticationException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Verifying JWT.");
        }

        try {
            // Verification demands a sub claim; any further checks belong to the verifier.
            final JwtVerificationConstraintBuilder constraintBuilder =
                    new JwtVerificationConstraintBuilder().withRequireSubject();

            final JwtClaims claims = _jwtVerifier.verify(constraintBuilder, token);
            // A MalformedClaimException from the constructor is caught below along with invalid
            // tokens.
            final Authentication authentication = new JwtAuthenticationToken(claims);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("JWT claims: " + claims.toJson());
            }

            return authentication;

        } catch (InvalidJwtException | MalformedClaimException e) {
            // Invalid or malformed tokens log only the message at debug level, while key-loading
            // problems log at error level with the stack trace; both end in the same exception.
            LOGGER.debug(e.getMessage());

        } catch (JwtKeyLoadingException e) {
            LOGGER.error(e.getMessage(), e);
        }

        // Reached only after a caught failure; callers cannot tell the causes apart from the
        // message.
        throw new JwtAuthenticationException("Could not verify token.");
    }
}
