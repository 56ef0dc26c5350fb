/*
 * Servlet filter that reissues the JWT cookie before the session runs out. It relies on a
 * JwtClaimsHolder placed in the security context earlier in the chain and acts only when the
 * request also carries the JWT cookie and the session timeout is not negative. From the current
 * token's expiration it estimates the token's age. Once that age reaches the refresh interval, it
 * copies the subject and custom claims into a new token with a full session lifetime and adds it
 * to the response as a session cookie. Requests authenticated by header only never receive a
 * cookie.
 */
package de.braretix.jwtfilter;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.jwtfilter.generator.JwtClaimsBuilder;
import de.braretix.jwtfilter.generator.JwtGenerator;
import de.braretix.jwtfilter.keys.JwtKeyLoadingException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.jose4j.lang.JoseException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.GenericFilterBean;

@ParametersAreNonnullByDefault
public class JwtCookieRefreshFilter extends GenericFilterBean {

    /**
     * Site-wide path so the cookie is sent to every endpoint.
     */
    private static final String COOKIE_PATH = "/";

    private final JwtGenerator _jwtGenerator;

    private final Duration _sessionTimeout;

    private final Duration _tokenRefreshAge;

    private final Clock _clock;

    public JwtCookieRefreshFilter(
            JwtGenerator jwtGenerator,
            long sessionTimeoutMinutes,
            long refreshIntervalInMinutes,
            Clock clock) {

        _jwtGenerator = jwtGenerator;
        // A negative value disables refreshing in doFilter.
        _sessionTimeout = Duration.ofMinutes(sessionTimeoutMinutes);
        // The refresh interval is capped at the session timeout, e.g. timeout 30 and interval 60
        // give 30, which makes needsRefresh refresh on every request.
        _tokenRefreshAge = Duration.ofMinutes(Math.min(refreshIntervalInMinutes, sessionTimeoutMinutes));
        _clock = clock;
    }

    @Override
    public void doFilter(final ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        // Anything else passes through untouched, so header-only clients never gain a cookie.
        if (!(authentication instanceof JwtClaimsHolder)
                || _sessionTimeout.isNegative()
                || !justIdCookieIsSet(request)) {

            chain.doFilter(request, response);
            return;
        }

        final JwtClaimsHolder authenticatingToken = (JwtClaimsHolder) authentication;

        // A missing expiration throws here as a ServletException and aborts the request instead of
        // passing it on.
        if (needsRefresh(authenticatingToken.getExpirationTime())) {
            final String refreshedJwt = generateRefreshedJwt(authenticatingToken);
            final Cookie refreshedCookie = createJwtCookie(refreshedJwt, request);
            ((HttpServletResponse) response).addCookie(refreshedCookie);
        }

        chain.doFilter(request, response);
    }

    @VisibleForTesting
    boolean needsRefresh(@Nullable Instant expirationTime) throws JwtCookieRefreshException {

        if (expirationTime == null) {
            throw new JwtCookieRefreshException("Jwt token does not have an expiration time.");

        } else if (_sessionTimeout.compareTo(_tokenRefreshAge) <= 0) {
            // refresh interval is not shorter than the session timeout: refresh on every request
            return true;

        } else {
            // the token's age is derived from its expiration time minus the session timeout
            final Instant pointOfTokenCreation = expirationTime.minus(_sessionTimeout);
            final Duration tokenAge = Duration.between(pointOfTokenCreation, Instant.now(_clock));

            // Worked example: timeout 30 min, interval 10 min, exp at 12:30 gives creation 12:00;
            // at 12:09 the age is 9 min and nothing happens, at 12:10 it is 10 min and the token
            // is reissued.
            return tokenAge.compareTo(_tokenRefreshAge) >= 0;
        }
    }

    /**
     * True when any cookie has the JWT cookie name, even with an empty value; a null cookie array
     * counts as absent.
     */
    private boolean justIdCookieIsSet(ServletRequest request) {
        Cookie[] cookies = ((HttpServletRequest) request).getCookies();

        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (JwtAuthenticationProcessingFilter.JWT_COOKIE.equals(cookie.getName())) {
                    return true;
                }
            }
        }

        return false;
    }

    @Nonnull
    private Cookie createJwtCookie(String refreshedToken, ServletRequest request) {
        final Cookie cookie = new Cookie(JwtAuthenticationProcessingFilter.JWT_COOKIE, refreshedToken);
        cookie.setPath(COOKIE_PATH);
        // Max age -1 makes it a browser-session cookie that is not persisted; the token's own exp
        // still limits its validity.
        cookie.setMaxAge(-1);
        // The Secure flag is set only when the request arrived over a secure channel.
        cookie.setSecure(request.isSecure());
        cookie.setHttpOnly(true);
        return cookie;
    }

    /**
     * Generates a JWT from an authentication token containing information about a logged in user.
     *
     * @param authenticatingToken
     *            fetched from the SecurityContext
     * @return generated token
     * @throws JwtCookieRefreshException
     *             if the subject cannot be parsed or the token cannot be generated
     */
    @Nonnull
    private String generateRefreshedJwt(JwtClaimsHolder authenticatingToken) throws JwtCookieRefreshException {
        final JwtClaimsBuilder claimsBuilder = new JwtClaimsBuilder();

        try {
            // The subject is the principal PROFILE,<id>; only the part after the first comma is
            // reissued, so the next verification recreates the same principal.
            final String authenticatedId = extractNumericProfileId(authenticatingToken);
            // The lifetime is the full session timeout in minutes, matching the creation-time
            // assumption in needsRefresh.
            claimsBuilder.withSubject(authenticatedId).withLifetime(_sessionTimeout.toMinutes());

            // forward custom claims if they exist !
            for (final Map.Entry<String, Object> claim :
                    authenticatingToken.getCustomJwtClaims().entrySet()) {

                // Claim values are re-added in their toString form, e.g. a numeric claim 5 becomes
                // the string 5.
                claimsBuilder.withCustomClaim(claim.getKey(), claim.getValue().toString());
            }

            return _jwtGenerator.generateJWT(claimsBuilder);

        } catch (JwtKeyLoadingException | JoseException | IndexOutOfBoundsException e) {
            // IndexOutOfBoundsException covers a subject without a comma from
            // extractNumericProfileId.
            throw new JwtCookieRefreshException("Could not generate new token.", e);
        }
    }

    @Nonnull
    private String extractNumericProfileId(JwtClaimsHolder authenticatingToken) {
        // Limit 2 keeps later commas in the id, e.g. PROFILE,a,b yields a,b; a subject without a
        // comma throws ArrayIndexOutOfBoundsException.
        return authenticatingToken.getSubject().split(",", 2)[1];
    }
}
