/*
 * Tests the filter that reissues the JWT cookie for an authenticated request, running it on a
 * clock five minutes ahead of the tokens' issue time. One test chains it behind the processing
 * filter and checks the new cookie's attributes and claims. The others put the authentication into
 * the context directly and check when the refresh is skipped or throws. Reissued cookies are read
 * back with TestTokens.VERIFIER on real time, so only the refresh filter sees the shifted clock.
 */
package de.braretix.jwtfilter;

import de.braretix.jwtfilter.verifier.JwtVerificationConstraintBuilder;

import jakarta.servlet.http.Cookie;

import java.time.Clock;
import java.time.Duration;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.jose4j.jwt.JwtClaims;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@ParametersAreNonnullByDefault
class JwtCookieRefreshFilterTest {

    /**
     * Five minutes after the tokens are issued, past a refresh interval of one minute.
     */
    private static final Clock LATER = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(5));

    @AfterEach
    void clearSecurityContext() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void oldTokenGetsNewCookie() throws Exception {
        // Session timeout 30 and refresh interval 1: the token is five minutes old by the LATER
        // clock, past the interval, so a cookie is expected.
        JwtCookieRefreshFilter refreshFilter = new JwtCookieRefreshFilter(TestTokens.GENERATOR, 30, 1, LATER);
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Marked secure so the test can check that the reissued cookie is secure as well.
        request.setSecure(true);
        request.setCookies(new Cookie(JwtAuthenticationProcessingFilter.JWT_COOKIE, TestTokens.token("42")));
        MockHttpServletResponse response = new MockHttpServletResponse();

        // The refresh filter runs as the processing filter's chain, so it sees the authentication
        // built from the cookie, just as in a real filter chain.
        new JwtAuthenticationProcessingFilter(TestTokens.VERIFIER)
                .applyAllowCookieOnlyVerificationMatcher(AnyRequestMatcher.INSTANCE)
                .doFilter(request, response, (req, res) -> refreshFilter.doFilter(req, res, new MockFilterChain()));

        Cookie cookie = response.getCookie(JwtAuthenticationProcessingFilter.JWT_COOKIE);
        assertEquals("/", cookie.getPath());
        assertTrue(cookie.isHttpOnly());
        // A max age of -1 makes it a session cookie that the browser drops on close, with no
        // expiry of its own.
        assertEquals(-1, cookie.getMaxAge());
        assertTrue(cookie.getSecure());
        // The cookie holds a new token that verifies and keeps both the subject and the role claim
        // of the old one.
        JwtClaims claims = TestTokens.VERIFIER.verify(new JwtVerificationConstraintBuilder(), cookie.getValue());
        assertEquals("42", claims.getSubject());
        assertEquals("admin", claims.getClaimValue("role"));
    }

    @Test
    void refreshKeepsSubjectWithComma() throws Exception {
        String token = TestTokens.token("7,8");
        // The principal for this token is PROFILE,7,8, and the refreshed token must still carry
        // the whole subject 7,8.
        Cookie cookie = refreshedCookie(30, 1, TestTokens.authentication(token), token);

        JwtClaims claims = TestTokens.VERIFIER.verify(new JwtVerificationConstraintBuilder(), cookie.getValue());
        assertEquals("7,8", claims.getSubject());
    }

    @Test
    void refreshIsSkippedOrRefused() throws Exception {
        String token = TestTokens.token("42");
        Authentication authentication = TestTokens.authentication(token);

        // Five minutes after issue, an interval of 10 minutes has not yet passed, so no cookie is
        // set.
        assertNull(refreshedCookie(30, 10, authentication, token));
        // With no JWT cookie on the request nothing is refreshed, even though the request is
        // authenticated.
        assertNull(refreshedCookie(30, 1, authentication, null));
        // An authentication that is not a JwtAuthenticationToken gets no cookie, even with the
        // same principal string.
        assertNull(refreshedCookie(30, 1, new TestingAuthenticationToken("PROFILE,42", null), token));
        // A session timeout of -1 yields no cookie.
        assertNull(refreshedCookie(-1, 1, authentication, token));

        // Claims with a subject but no expiration or issued-at time make the refresh filter throw
        // rather than skip.
        JwtClaims claimsWithoutExpiry = new JwtClaims();
        claimsWithoutExpiry.setSubject("42");
        Authentication withoutExpiry = new JwtAuthenticationToken(claimsWithoutExpiry);
        assertThrows(JwtCookieRefreshException.class, () -> refreshedCookie(30, 1, withoutExpiry, token));
    }

    @CheckForNull
    private Cookie refreshedCookie(long sessionTimeout, long refreshInterval, Authentication authentication,
            @Nullable String cookie) throws Exception {

        // Puts the authentication into the context directly instead of running the processing
        // filter; @AfterEach clears it.
        SecurityContextHolder.getContext().setAuthentication(authentication);
        MockHttpServletRequest request = new MockHttpServletRequest();
        if (cookie != null) {
            request.setCookies(new Cookie(JwtAuthenticationProcessingFilter.JWT_COOKIE, cookie));
        }
        MockHttpServletResponse response = new MockHttpServletResponse();

        new JwtCookieRefreshFilter(TestTokens.GENERATOR, sessionTimeout, refreshInterval, LATER)
                .doFilter(request, response, new MockFilterChain());

        // Null when the filter set no JWT cookie on the response.
        return response.getCookie(JwtAuthenticationProcessingFilter.JWT_COOKIE);
    }
}
