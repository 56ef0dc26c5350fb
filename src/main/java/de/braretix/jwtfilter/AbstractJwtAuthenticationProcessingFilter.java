/*
 * Fluent configuration contract for a JWT filter over some request-matcher type T, plus the header
 * and cookie names the filter reads tokens from; each apply method returns the filter so calls can
 * be chained.
 */
package de.braretix.jwtfilter;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
interface AbstractJwtAuthenticationProcessingFilter<T> {
    String JWT_HEADER = "just-token";

    String JWT_COOKIE = "just-id";

    @Nonnull
    AbstractJwtAuthenticationProcessingFilter<T> applyRequireCookieAndHeaderVerificationMatcher(T filterMatcher);

    @Nonnull
    AbstractJwtAuthenticationProcessingFilter<T> applyRequireCookieVerificationMatcher(T filterMatcher);

    @Nonnull
    AbstractJwtAuthenticationProcessingFilter<T> applyAllowCookieOnlyVerificationMatcher(T filterMatcher);

    @Nonnull
    AbstractJwtAuthenticationProcessingFilter<T> applyIgnoreFilterMatcher(T filterMatcher);
}
