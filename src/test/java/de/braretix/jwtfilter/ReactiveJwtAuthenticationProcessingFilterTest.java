/*
 * Runs the reactive JWT filter through the same path-rule cases as the servlet filter test and
 * expects the same outcomes. A chain function reads ReactiveSecurityContextHolder and records the
 * principal, or anonymous when no context was supplied. Blocking on the filter's Mono drives the
 * whole exchange. The security context travels in the Reactor subscriber context rather than on a
 * thread, so no cleanup is needed between tests.
 */
package de.braretix.jwtfilter;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpCookie;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers.pathMatchers;

@ParametersAreNonnullByDefault
class ReactiveJwtAuthenticationProcessingFilterTest {

    private final ReactiveJwtAuthenticationProcessingFilter _filter =
            new ReactiveJwtAuthenticationProcessingFilter(TestTokens.VERIFIER)
                    .applyIgnoreFilterMatcher(pathMatchers("/public/**"))
                    .applyAllowCookieOnlyVerificationMatcher(pathMatchers("/app/**"))
                    .applyRequireCookieVerificationMatcher(pathMatchers("/cookie/**"))
                    .applyRequireCookieAndHeaderVerificationMatcher(pathMatchers("/both/**"));

    @Test
    void validHeaderTokenAuthenticates() throws Exception {
        assertEquals("PROFILE,42", principal("/", TestTokens.token("42"), null));
    }

    @Test
    void matchersChooseWhichTokensCount() throws Exception {
        String token = TestTokens.token("42");

        // An anonymous result also proves the chain ran, since the helper returns null when it did
        // not.
        assertEquals("anonymous", principal("/", null, null));
        assertEquals("anonymous", principal("/", "invalid", null));
        assertEquals("anonymous", principal("/", "", null));
        assertEquals("anonymous", principal("/public/page", token, null));
        assertEquals("anonymous", principal("/page", null, token));
        assertEquals("PROFILE,42", principal("/app/page", null, token));
        assertEquals("anonymous", principal("/cookie/page", token, null));
        assertEquals("PROFILE,42", principal("/both/page", token, token));
        // On /both paths, a header token that differs from the cookie token is refused.
        assertEquals("anonymous", principal("/both/page", TestTokens.token("43"), token));
        assertEquals("anonymous", principal("/both/page", null, token));
    }

    /**
     * Returns the principal that the chain reads from ReactiveSecurityContextHolder, anonymous
     * when there is none, or null when the chain never ran.
     */
    @CheckForNull
    private String principal(String path, @Nullable String header, @Nullable String cookie) {
        // The builder is changed in place, so the optional header and cookie can be added
        // conditionally before the exchange is built from it.
        MockServerHttpRequest.BaseBuilder<?> request = MockServerHttpRequest.get(path);
        if (header != null) {
            request.header(ReactiveJwtAuthenticationProcessingFilter.JWT_HEADER, header);
        }
        if (cookie != null) {
            request.cookie(new HttpCookie(ReactiveJwtAuthenticationProcessingFilter.JWT_COOKIE, cookie));
        }
        // Holds the value the chain saw, and stays null if the filter never calls the chain.
        AtomicReference<String> principal = new AtomicReference<>();

        // block subscribes and waits, so the chain has finished and the reference is set before it
        // is read.
        _filter.filter(MockServerWebExchange.from(request), exchange -> ReactiveSecurityContextHolder.getContext()
                .map(context -> (String) context.getAuthentication().getPrincipal())
                .defaultIfEmpty("anonymous")
                .doOnNext(principal::set)
                .then()).block();

        return principal.get();
    }
}
