/*
 * Tests how the servlet JWT filter chooses which tokens count on which paths, using the single
 * HS256 key from TestTokens. Each case runs on a cleared SecurityContextHolder. The helper checks
 * that the chain went on with the same request object and returns the principal it finds, or null
 * if none was set. A valid token for subject 42 shows up as the principal PROFILE,42.
 */
package de.braretix.jwtfilter;

import jakarta.servlet.http.Cookie;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

@ParametersAreNonnullByDefault
class JwtAuthenticationProcessingFilterTest {

    /**
     * The matchers are plain URI prefix checks, so /public/page hits the ignore rule while /page
     * matches no rule and gets the default handling.
     */
    private final JwtAuthenticationProcessingFilter _filter = new JwtAuthenticationProcessingFilter(TestTokens.VERIFIER)
            .applyIgnoreFilterMatcher(request -> request.getRequestURI().startsWith("/public/"))
            .applyAllowCookieOnlyVerificationMatcher(request -> request.getRequestURI().startsWith("/app/"))
            .applyRequireCookieVerificationMatcher(request -> request.getRequestURI().startsWith("/cookie/"))
            .applyRequireCookieAndHeaderVerificationMatcher(request -> request.getRequestURI().startsWith("/both/"));

    /**
     * Clears the thread-held context so an authentication left by one test cannot leak into the
     * next.
     */
    @AfterEach
    void clearSecurityContext() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void validHeaderTokenAuthenticates() throws Exception {
        assertEquals("PROFILE,42", principal("/", TestTokens.token("42"), null));
    }

    @Test
    void matchersChooseWhichTokensCount() throws Exception {
        String token = TestTokens.token("42");

        // A missing, malformed or empty header token leaves the request unauthenticated instead of
        // failing it.
        assertNull(principal("/", null, null));
        assertNull(principal("/", "invalid", null));
        assertNull(principal("/", "", null));
        // An ignored path is left unauthenticated even when it carries a valid header token.
        assertNull(principal("/public/page", token, null));
        // On a path with no rule, a cookie alone does not authenticate.
        assertNull(principal("/page", null, token));
        assertEquals("PROFILE,42", principal("/app/page", null, token));
        assertNull(principal("/cookie/page", token, null));
        assertEquals("PROFILE,42", principal("/both/page", token, token));
        // Header and cookie must carry the same token: a valid header token for subject 43
        // together with the cookie for 42 is refused.
        assertNull(principal("/both/page", TestTokens.token("43"), token));
        assertNull(principal("/both/page", null, token));
    }

    /**
     * Runs the filter on a fresh context, checks that the chain ran and returns the principal.
     */
    @CheckForNull
    private String principal(String path, @Nullable String header, @Nullable String cookie) throws Exception {
        // Cleared here as well, so any principal found can only come from this filter run.
        SecurityContextHolder.clearContext();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
        if (header != null) {
            request.addHeader(JwtAuthenticationProcessingFilter.JWT_HEADER, header);
        }
        if (cookie != null) {
            request.setCookies(new Cookie(JwtAuthenticationProcessingFilter.JWT_COOKIE, cookie));
        }
        MockFilterChain chain = new MockFilterChain();

        _filter.doFilter(request, new MockHttpServletResponse(), chain);

        // Whatever the outcome, the filter passed the original request on; a refused token does
        // not stop the chain.
        assertSame(request, chain.getRequest());
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication == null ? null : (String) authentication.getPrincipal();
    }
}
