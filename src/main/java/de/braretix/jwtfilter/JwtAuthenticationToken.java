/*
 * Spring Security authentication built from verified JWT claims, carrying no authorities and no
 * credentials. The subject becomes the principal with a fixed PROFILE prefix, claims other than
 * those in OMITTED_CLAIMS are kept as an immutable map, and the expiration is converted to an
 * Instant for the cookie refresh filter.
 */
package de.braretix.jwtfilter;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Instant;
import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.springframework.security.authentication.AbstractAuthenticationToken;

@ParametersAreNonnullByDefault
public class JwtAuthenticationToken extends AbstractAuthenticationToken implements JwtClaimsHolder {

    private static final long serialVersionUID = 1L;

    private final String _principal;

    private final ImmutableMap<String, Object> _customJwtClaims;

    private final Instant _expirationTime;

    @SuppressFBWarnings(
            value = "CT_CONSTRUCTOR_THROW",
            justification = "MalformedClaimException is caught in calling method")
    public JwtAuthenticationToken(JwtClaims claims) throws MalformedClaimException {
        super(ImmutableSet.of());

        // a token built from verified claims is always marked as authenticated
        setAuthenticated(true);

        // E.g. subject 42 gives principal PROFILE,42; the refresh filter splits on the first comma
        // to recover 42.
        _principal = "PROFILE," + claims.getSubject();
        _customJwtClaims = ImmutableMap.copyOf(claims.getClaimsMap(OMITTED_CLAIMS));
        // Null when the claims have no exp; otherwise the NumericDate is converted through its
        // millisecond value.
        _expirationTime = Optional.ofNullable(claims.getExpirationTime())
                .map(exp -> Instant.ofEpochMilli(exp.getValueInMillis()))
                .orElse(null);
    }

    @Override
    public Object getCredentials() {
        // Always null; the raw token string is not kept.
        return null;
    }

    @Override
    public String getPrincipal() {
        return _principal;
    }

    @Override
    public String getSubject() {
        // Returns the prefixed principal, not the raw sub claim.
        return _principal;
    }

    @Override
    public ImmutableMap<String, Object> getCustomJwtClaims() {
        return _customJwtClaims;
    }

    @Override
    public Instant getExpirationTime() {
        return _expirationTime;
    }
}
