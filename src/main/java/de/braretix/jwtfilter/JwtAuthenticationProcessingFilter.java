/*
 * Servlet filter that turns a JWT from a request header or cookie into a Spring Security
 * authentication. Each request is first tested against the ignore matchers, which pass it straight
 * on. Otherwise the first matching rule among the dual-token, cookie-required and cookie-allowed
 * lists chooses which token JwtTokenHandler verifies, with the header token as the default. A
 * verified token is stored in the SecurityContextHolder, while a JwtAuthenticationException is
 * only logged at debug level and never stops the request, so later security rules decide access.
 * The apply methods replace the matcher lists with new immutable lists rather than changing them
 * in place.
 */
package de.braretix.jwtfilter;

import com.google.common.collect.ImmutableList;

import de.braretix.jwtfilter.verifier.JwtVerifier;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.GenericFilterBean;

@ParametersAreNonnullByDefault
public class JwtAuthenticationProcessingFilter extends GenericFilterBean
        implements AbstractJwtAuthenticationProcessingFilter<RequestMatcher> {

    private static final Logger LOGGER = LoggerFactory.getLogger(JwtAuthenticationProcessingFilter.class);

    /**
     * Matches requests carrying neither the token header nor the token cookie; it seeds the ignore
     * list so such requests skip authentication entirely. A header that is present but empty still
     * counts as a token here and is later rejected by assertNonEmpty.
     */
    private static final RequestMatcher REQUEST_WITHOUT_TOKEN_MATCHER =
            new RequestMatcher() {

                @Override
                public boolean matches(HttpServletRequest request) {
                    String headerToken = request.getHeader(JwtAuthenticationProcessingFilter.JWT_HEADER);
                    String cookieToken = getJwtCookie(request.getCookies());

                    return (headerToken == null) && (cookieToken == null);
                }
            };

    /**
     * Ignore matchers are checked first; applyIgnoreFilterMatcher prepends new ones, so
     * REQUEST_WITHOUT_TOKEN_MATCHER always stays last.
     */
    private ImmutableList<RequestMatcher> _ignoreFilterMatchers = ImmutableList.of(REQUEST_WITHOUT_TOKEN_MATCHER);

    /**
     * Requests matching any of these must send both tokens, and both must verify to the same
     * principal.
     */
    private ImmutableList<RequestMatcher> _requireCookieAndHeaderVerificationMatchers = ImmutableList.of();

    /**
     * The cookie is used for these only when it is present; otherwise they fall through to the
     * header.
     */
    private ImmutableList<RequestMatcher> _allowCookieOnlyVerificationMatchers = ImmutableList.of();

    /**
     * Requests matching these authenticate by cookie alone; a missing cookie fails even if a
     * header is sent.
     */
    private ImmutableList<RequestMatcher> _requireCookieVerificationMatchers = ImmutableList.of();

    private final JwtTokenHandler _jwtTokenHandler;

    public JwtAuthenticationProcessingFilter(JwtVerifier verifier) {
        _jwtTokenHandler = new JwtTokenHandler(verifier);
    }

    @Override
    public void doFilter(final ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) req;

        // Ignored requests skip token handling and leave the security context untouched.
        if (anyMatch(_ignoreFilterMatchers, request)) {
            chain.doFilter(req, res);
            return;
        }

        try {
            final String headerToken = request.getHeader(JWT_HEADER);
            final String cookieToken = getJwtCookie(request.getCookies());

            Authentication authentication;

            // Order matters: a request matching several lists takes the first branch, e.g. one in
            // both the dual and cookie-required lists must present both tokens.
            if (anyMatch(_requireCookieAndHeaderVerificationMatchers, request)) {
                authentication = _jwtTokenHandler.handleDualToken(
                        JwtTokenHandler.assertNonEmpty(headerToken),
                        JwtTokenHandler.assertNonEmpty(cookieToken));

            } else if (anyMatch(_requireCookieVerificationMatchers, request)) {
                authentication = _jwtTokenHandler.handleCookieToken(JwtTokenHandler.assertNonEmpty(cookieToken));

            } else if (cookieToken != null && anyMatch(_allowCookieOnlyVerificationMatchers, request)) {
                // Only a non-null cookie reaches here; an empty cookie value still fails
                // assertNonEmpty rather than falling back to the header.
                authentication = _jwtTokenHandler.handleCookieToken(JwtTokenHandler.assertNonEmpty(cookieToken));

            } else {
                // Default path: e.g. a request with only a cookie that matches no cookie list
                // arrives here with a null header and fails, leaving it unauthenticated.
                authentication = _jwtTokenHandler.handleHeaderToken(JwtTokenHandler.assertNonEmpty(headerToken));

            }

            // Reached only when verification succeeded; on failure the existing context is left as
            // it was.
            SecurityContextHolder.getContext().setAuthentication(authentication);
        } catch (JwtAuthenticationException jwtAuthException) {
            // Logged with an empty message at debug level only; the request then continues without
            // authentication from this filter.
            LOGGER.debug("", jwtAuthException);
        }

        chain.doFilter(req, res);
    }

    /**
     * Returns the value of the first cookie named JWT_COOKIE, or null when the request has no
     * cookies or none with that name; later duplicates are ignored.
     */
    @CheckForNull
    private static String getJwtCookie(@Nullable Cookie[] cookies) {
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (JWT_COOKIE.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }

        return null;
    }

    @Nonnull
    @Override
    public JwtAuthenticationProcessingFilter applyRequireCookieVerificationMatcher(RequestMatcher filterMatcher) {
        // Builds a new list with the matcher appended, so a previously read list is not changed.
        _requireCookieVerificationMatchers = joinMatchers(_requireCookieVerificationMatchers, filterMatcher);
        return this;
    }

    @Nonnull
    @Override
    public JwtAuthenticationProcessingFilter applyAllowCookieOnlyVerificationMatcher(RequestMatcher filterMatcher) {
        _allowCookieOnlyVerificationMatchers = joinMatchers(_allowCookieOnlyVerificationMatchers, filterMatcher);
        return this;
    }

    @Nonnull
    @Override
    public JwtAuthenticationProcessingFilter applyRequireCookieAndHeaderVerificationMatcher(
            RequestMatcher filterMatcher) {

        _requireCookieAndHeaderVerificationMatchers =
                joinMatchers(_requireCookieAndHeaderVerificationMatchers, filterMatcher);
        return this;
    }

    @Nonnull
    @Override
    public JwtAuthenticationProcessingFilter applyIgnoreFilterMatcher(RequestMatcher filterMatcher) {
        // Prepends, so a later-added ignore matcher is tested before earlier ones and before the
        // no-token matcher.
        _ignoreFilterMatchers = joinMatchers(filterMatcher, _ignoreFilterMatchers);
        return this;
    }

    /**
     * Short-circuits on the first matcher that accepts the request; an empty list yields false.
     */
    private boolean anyMatch(ImmutableList<RequestMatcher> matchers, HttpServletRequest request) {
        for (RequestMatcher matcher : matchers) {
            if (matcher.matches(request)) {
                return true;
            }
        }

        return false;
    }

    @Nonnull
    private ImmutableList<RequestMatcher> joinMatchers(ImmutableList<RequestMatcher> matchers, RequestMatcher matcher) {
        // Returns a new list with the matcher placed after the existing ones.
        return ImmutableList.<RequestMatcher>builder().addAll(matchers).add(matcher).build();
    }

    @Nonnull
    private ImmutableList<RequestMatcher> joinMatchers(RequestMatcher matcher, ImmutableList<RequestMatcher> matchers) {
        // Mirror of the other overload that places the matcher first; the argument order selects
        // append or prepend.
        return ImmutableList.<RequestMatcher>builder().add(matcher).addAll(matchers).build();
    }
}
