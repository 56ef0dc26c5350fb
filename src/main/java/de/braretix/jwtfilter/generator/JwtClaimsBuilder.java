package de.braretix.jwtfilter.generator;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;

@ParametersAreNonnullByDefault
public class JwtClaimsBuilder {

    private String _subject;
    private String _issuer;
    private final Map<String, String> _customClaims = Maps.newHashMap();
    private Long _lifetime;
    private NumericDate _expirationTime;

    /**
     * This is the length of time in minutes until the expiration time of the new JWT.
     * Defaults to {@link TokenProperties#DEFAULT_TOKEN_LIFETIME}.
     *
     * @param minutesTillExpiry minutes till expiry
     */
    @Nonnull
    public JwtClaimsBuilder withLifetime(long minutesTillExpiry) {
        // Lifetime and expiration time are mutually exclusive. Whichever is set second throws.
        if (_expirationTime != null) {
            throw new IllegalStateException("You can only set lifetime OR expirationTime. Not both");
        }
        _lifetime = minutesTillExpiry;
        return this;
    }

    /**
     * This is the exp claim. If used you won't need to set lifetime
     *
     * @param expirationTime numeric date
     */
    @Nonnull
    public JwtClaimsBuilder withExpirationTime(NumericDate expirationTime) {
        if (_lifetime != null) {
            throw new IllegalStateException("You can only set lifetime OR expirationTime. Not both");
        }
        // A new NumericDate is built from the millisecond value instead of storing the caller's
        // instance.
        _expirationTime = NumericDate.fromMilliseconds(expirationTime.getValueInMillis());
        return this;
    }

    /**
     * This is the sub claim
     *
     * @param subject the subject
     */
    @Nonnull
    public JwtClaimsBuilder withSubject(String subject) {
        _subject = subject;
        return this;
    }

    /**
     * This is the iss claim
     *
     * @param issuer the issuer
     */
    @Nonnull
    public JwtClaimsBuilder withIssuer(String issuer) {
        _issuer = issuer;
        return this;
    }

    @Nonnull
    public JwtClaimsBuilder withCustomClaim(String key, String value) {
        _customClaims.put(key, value);
        return this;
    }

    @Nonnull
    JwtClaims create() {
        // The default lifetime of 365 days (525600 minutes) applies only when neither value was
        // set. Note that this writes _lifetime, so calling withExpirationTime after create() will
        // throw.
        if (_expirationTime == null && _lifetime == null) {
            _lifetime = TokenProperties.DEFAULT_TOKEN_LIFETIME;
        }

        JwtClaims claims = new JwtClaims();
        claims.setGeneratedJwtId();
        claims.setIssuedAtToNow();
        // Not-before is set two minutes in the past to tolerate clock differences between issuer
        // and verifier.
        claims.setNotBeforeMinutesInThePast(2.0F);
        if (_lifetime != null) {
            claims.setExpirationTimeMinutesInTheFuture(_lifetime);
        } else {
            claims.setExpirationTime(_expirationTime);
        }
        Optional.ofNullable(_subject).ifPresent(claims::setSubject);
        Optional.ofNullable(_issuer).ifPresent(claims::setIssuer);

        // Custom claims are applied last, so a custom key equal to a registered claim name
        // overwrites it.
        for (Map.Entry<String, String> customClaim : _customClaims.entrySet()) {
            claims.setClaim(customClaim.getKey(), customClaim.getValue());
        }

        return claims;
    }
}
