/*
 * Turns a web exchange that carries a JWT in a header or cookie into an authenticated request by
 * wrapping a Spring Security AuthenticationWebFilter. The wrapped filter first asks the
 * requires-authentication matcher, which skips any request that an ignore matcher accepts.
 * Otherwise the converter picks one verification route from the configured matcher lists and hands
 * the resulting Authentication to an identity manager. A JwtAuthenticationException is logged and
 * turned into an empty result, so the chain continues unauthenticated. The apply methods swap in
 * new matcher lists, reinstall the converter or matcher on the wrapped filter, and return this for
 * chaining.
 */
package de.braretix.jwtfilter;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import de.braretix.jwtfilter.verifier.JwtVerifier;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpCookie;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.server.authentication.AuthenticationWebFilter;
import org.springframework.security.web.server.authentication.ServerAuthenticationConverter;
import org.springframework.security.web.server.authentication.ServerAuthenticationFailureHandler;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.Exceptions;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * This is a reactive WebFilter, that transforms a request containing a valid JWT Token (in the header or in the
 * cookie) into an authenticated request. Requests without a token are ignored by default; requests whose token
 * fails verification are passed on unauthenticated.
 */
@ParametersAreNonnullByDefault
public class ReactiveJwtAuthenticationProcessingFilter
        implements WebFilter, AbstractJwtAuthenticationProcessingFilter<ServerWebExchangeMatcher> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReactiveJwtAuthenticationProcessingFilter.class);

    /**
     * Matches only when neither a JWT header value nor a JWT cookie is present, and it is in the
     * default ignore list, so requests without a token skip authentication.
     */
    private static final ServerWebExchangeMatcher REQUEST_WITHOUT_TOKEN_MATCHER =
            exchange -> {
                @Nullable String headerToken = getHeaderToken(exchange);
                @Nullable String cookieToken = getCookieToken(exchange);

                if (null == headerToken && null == cookieToken) {
                    return ServerWebExchangeMatcher.MatchResult.match();
                }
                return ServerWebExchangeMatcher.MatchResult.notMatch();
            };

    private ImmutableList<ServerWebExchangeMatcher> _ignoreFilterMatchers = ImmutableList.of(REQUEST_WITHOUT_TOKEN_MATCHER);
    /**
     * Each list is immutable and the apply methods replace it whole. An empty list never matches,
     * so until matchers are applied the dual-token, required-cookie and cookie-only routes stay
     * inactive and only header verification runs.
     */
    private ImmutableList<ServerWebExchangeMatcher> _requireCookieAndHeaderVerificationMatchers = ImmutableList.of();
    private ImmutableList<ServerWebExchangeMatcher> _requireCookieVerificationMatchers = ImmutableList.of();
    private ImmutableList<ServerWebExchangeMatcher> _allowCookieOnlyVerificationMatchers = ImmutableList.of();

    private final JwtTokenHandler _jwtTokenHandler;
    private final AuthenticationWebFilter _authenticationWebFilter;

    /**
     * Creates a new instance.
     *
     * @param verifier jwt verifier
     */
    @SuppressFBWarnings(value = "CT_CONSTRUCTOR_THROW", justification = "We want the exception to be thrown")
    public ReactiveJwtAuthenticationProcessingFilter(JwtVerifier verifier) {
        _jwtTokenHandler = new JwtTokenHandler(verifier);
        // The identity manager (Mono::just) accepts whatever Authentication the converter emits
        // unchanged, so all verification happens inside the converter through JwtTokenHandler.
        _authenticationWebFilter = new AuthenticationWebFilter(identityAuthenticationManager());
        _authenticationWebFilter.setRequiresAuthenticationMatcher(getRequiresAuthenticationMatcher());
        _authenticationWebFilter.setServerAuthenticationConverter(getAuthenticationConverter());
        // Failures that reach the failure handler are re-emitted as errors instead of producing a
        // response; setAuthenticationErrorHandler can replace this.
        _authenticationWebFilter.setAuthenticationFailureHandler((webFilterExchange, exception) -> Mono.error(exception));
    }

    @Nonnull
    private ReactiveAuthenticationManager identityAuthenticationManager() {
        return Mono::just;
    }

    @Override
    @Nonnull
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        return _authenticationWebFilter.filter(exchange, chain);
    }

    @Nonnull
    private ServerAuthenticationConverter getAuthenticationConverter() {
        return exchange -> {
            @Nullable String headerToken = getHeaderToken(exchange);
            @Nullable String cookieToken = getCookieToken(exchange);

            // With no token at all the converter completes empty, and the wrapped filter then
            // continues the chain without authentication.
            if (null == headerToken && null == cookieToken) {
                return Mono.empty();
            }

            // Each route does its work only when subscribed, and switchIfEmpty subscribes to the
            // next route only if the previous one completed empty. The order is dual token, then
            // required cookie, then cookie-only, then header. Example: with no matchers
            // configured, a request with only a header token makes anyMatch yield false for the
            // three matcher routes and is checked by handleHeaderToken.
            Mono<Authentication> bothTokens = authenticateByBothTokens(exchange, headerToken, cookieToken);
            Mono<Authentication> requiredCookie = authenticateByRequiredCookieToken(exchange, cookieToken);
            Mono<Authentication> cookieOnly = authenticateByCookieToken(exchange, cookieToken);
            Mono<Authentication> headerOnly = authenticateByHeaderToken(headerToken);

            // Every error is logged at debug level with the request path, but only
            // JwtAuthenticationException is swallowed into an empty result; other errors keep
            // propagating to the wrapped filter.
            return bothTokens
                    .switchIfEmpty(requiredCookie)
                    .switchIfEmpty(cookieOnly)
                    .switchIfEmpty(headerOnly)
                    .doOnError(jwtAuthException -> //when authentication fails, we want to log as debug
                            LOGGER.debug(exchange.getRequest().getURI().getPath(), jwtAuthException))
                    .onErrorResume(e -> e instanceof JwtAuthenticationException ? Mono.empty() : Mono.error(e));
            // but continue the filter chain
        };

    }

    @Nonnull
    private ServerWebExchangeMatcher getRequiresAuthenticationMatcher() {
        // Authentication is required only when no ignore matcher accepts the exchange; a single
        // match is enough to skip it.
        return exchange -> anyMatch(_ignoreFilterMatchers, exchange)
                .flatMap(ignored -> ignored
                        ? ServerWebExchangeMatcher.MatchResult.notMatch()
                        : ServerWebExchangeMatcher.MatchResult.match());
    }

    @CheckForNull
    private static String getCookieToken(ServerWebExchange exchange) {
        // Reads the first cookie named JWT_COOKIE; later cookies with the same name are ignored.
        HttpCookie jwtCookie = exchange.getRequest().getCookies().getFirst(JWT_COOKIE);
        return jwtCookie != null ? jwtCookie.getValue() : null;
    }

    @CheckForNull
    private static String getHeaderToken(ServerWebExchange exchange) {
        @Nullable List<String> jwtHeader = exchange.getRequest().getHeaders()
                .get(JWT_HEADER);
        // Only the first value of a repeated JWT_HEADER is used; a missing or empty value list
        // yields null.
        if (null != jwtHeader && !jwtHeader.isEmpty()) {
            return jwtHeader.get(0);
        }
        return null;
    }

    @Nonnull
    private Mono<Authentication> authenticateByBothTokens(
            ServerWebExchange exchange, @Nullable String headerToken, @Nullable String cookieToken) {

        // Active only when a dual-token matcher accepts the exchange. Both tokens then go through
        // assertNonEmpty and handleDualToken, so a matching request never falls back to a
        // single-token route.
        return anyMatch(_requireCookieAndHeaderVerificationMatchers, exchange)
                .filter(allow -> allow)
                .map(ignored -> {
                    try {
                        return _jwtTokenHandler.handleDualToken(
                                JwtTokenHandler.assertNonEmpty(headerToken),
                                JwtTokenHandler.assertNonEmpty(cookieToken));
                    } catch (JwtAuthenticationException e) {
                        // Exceptions.propagate lets the checked exception leave the map lambda so
                        // that it surfaces as an error signal of this Mono.
                        throw Exceptions.propagate(e);
                    }
                });
    }

    @Nonnull
    private Mono<Authentication> authenticateByHeaderToken(@Nullable String headerToken) {
        // A null header makes this last fallback complete empty. fromCallable defers verification
        // until subscription and turns its checked exception into an error signal.
        if (null == headerToken) {
            return Mono.empty();
        }
        return Mono.fromCallable(() -> _jwtTokenHandler.handleHeaderToken(JwtTokenHandler.assertNonEmpty(headerToken)));
    }

    @Nonnull
    private Mono<Authentication> authenticateByRequiredCookieToken(
            ServerWebExchange exchange, @Nullable String cookieToken) {

        // Unlike the cookie-only route there is no null check here. Once a required-cookie matcher
        // accepts the exchange, the cookie value goes to assertNonEmpty even when absent, so a
        // header token on that request is never used on its own.
        return anyMatch(_requireCookieVerificationMatchers, exchange)
                .filter(allow -> allow)
                .map(ignored -> {
                    try {
                        return _jwtTokenHandler.handleCookieToken(JwtTokenHandler.assertNonEmpty(cookieToken));
                    } catch (JwtAuthenticationException e) {
                        throw Exceptions.propagate(e);
                    }
                });
    }

    @Nonnull
    private Mono<Authentication> authenticateByCookieToken(
            ServerWebExchange exchange, @Nullable String cookieToken) {
        // Without a cookie this route completes empty, so the header route can still run.
        if (null == cookieToken) {
            return Mono.empty();
        }

        // Only exchanges accepted by an allow-cookie-only matcher are verified from the cookie
        // alone.
        return anyMatch(_allowCookieOnlyVerificationMatchers, exchange)
                .filter(allow -> allow)
                .map(ignored -> {
                    try {
                        return _jwtTokenHandler.handleCookieToken(JwtTokenHandler.assertNonEmpty(cookieToken));
                    } catch (JwtAuthenticationException e) {
                        throw Exceptions.propagate(e);
                    }
                });
    }

    @Override
    @Nonnull
    public ReactiveJwtAuthenticationProcessingFilter applyRequireCookieVerificationMatcher(
            ServerWebExchangeMatcher matcher) {
        // Appends the matcher and installs a fresh converter on the wrapped filter.
        _requireCookieVerificationMatchers = joinMatchers(_requireCookieVerificationMatchers, matcher);
        _authenticationWebFilter.setServerAuthenticationConverter(getAuthenticationConverter());
        return this;
    }

    @Override
    @Nonnull
    public ReactiveJwtAuthenticationProcessingFilter applyRequireCookieAndHeaderVerificationMatcher(
            ServerWebExchangeMatcher matcher) {
        _requireCookieAndHeaderVerificationMatchers = joinMatchers(_requireCookieAndHeaderVerificationMatchers, matcher);
        _authenticationWebFilter.setServerAuthenticationConverter(getAuthenticationConverter());
        return this;
    }

    @Override
    @Nonnull
    public ReactiveJwtAuthenticationProcessingFilter applyAllowCookieOnlyVerificationMatcher(
            ServerWebExchangeMatcher matcher) {
        _allowCookieOnlyVerificationMatchers = joinMatchers(_allowCookieOnlyVerificationMatchers, matcher);
        _authenticationWebFilter.setServerAuthenticationConverter(getAuthenticationConverter());
        return this;
    }

    @Override
    @Nonnull
    public ReactiveJwtAuthenticationProcessingFilter applyIgnoreFilterMatcher(ServerWebExchangeMatcher matcher) {
        // Prepends rather than appends, which keeps the default no-token matcher in the list, and
        // reinstalls the requires-authentication matcher.
        _ignoreFilterMatchers = joinMatchers(matcher, _ignoreFilterMatchers);
        _authenticationWebFilter.setRequiresAuthenticationMatcher(getRequiresAuthenticationMatcher());
        return this;
    }

    public void setAuthenticationErrorHandler(ServerAuthenticationFailureHandler failureHandler) {
        // Replaces the error-propagating handler set in the constructor.
        _authenticationWebFilter.setAuthenticationFailureHandler(failureHandler);
    }

    @Nonnull
    private Mono<Boolean> anyMatch(ImmutableList<ServerWebExchangeMatcher> matchers, ServerWebExchange exchange) {
        // Evaluates the matchers against the exchange and emits true as soon as any result is a
        // match; an empty list yields false.
        return Flux.fromIterable(matchers)
                .flatMap(matcher -> matcher.matches(exchange))
                .any(ServerWebExchangeMatcher.MatchResult::isMatch);
    }

    @Nonnull
    private ImmutableList<ServerWebExchangeMatcher> joinMatchers(ImmutableList<ServerWebExchangeMatcher> matchers,
                                                                 ServerWebExchangeMatcher matcher) {
        // Builds a new list with the matcher last and leaves the given list untouched.
        return ImmutableList.<ServerWebExchangeMatcher>builder().addAll(matchers).add(matcher).build();
    }

    @Nonnull
    private ImmutableList<ServerWebExchangeMatcher> joinMatchers(ServerWebExchangeMatcher matcher,
                                                                 ImmutableList<ServerWebExchangeMatcher> matchers) {
        // Same as above, but with the matcher first.
        return ImmutableList.<ServerWebExchangeMatcher>builder().add(matcher).addAll(matchers).build();
    }

    @VisibleForTesting
    void setSecurityContextRepository(ServerSecurityContextRepository securityContextRepository) {
        // Lets tests change where the wrapped filter stores the security context.
        _authenticationWebFilter.setSecurityContextRepository(securityContextRepository);
    }

}
