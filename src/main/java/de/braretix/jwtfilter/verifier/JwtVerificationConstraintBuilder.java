package de.braretix.jwtfilter.verifier;

import de.braretix.jwtfilter.generator.TokenProperties;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.crypto.SecretKey;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

/**
 * Provides a builder API to construct JSON Web Token verifiers with different configurations. This is just a JWT consumer builder, but it is configured with
 * some constraints by default.
 *
 * <p>
 * It should be avoided to pass instances of JwtConsumerBuilder around, since a client will be able to configure preferences that are not recommended. Instead,
 * methods should accept instances of this class which have a guaranteed set of common constraints by default.
 * </p>
 */
@ParametersAreNonnullByDefault
public final class JwtVerificationConstraintBuilder {
    /**
     * One JwtConsumerBuilder is shared by every with* call, so settings add up until create() is
     * called.
     */
    private final JwtConsumerBuilder _consumerBuilder = new JwtConsumerBuilder();

    /**
     * The lifetime is narrowed to int, so a value above Integer.MAX_VALUE would wrap. Its unit has
     * to be minutes to match setMaxFutureValidityInMinutes.
     */
    private int _maxFutureValidityInMinutes = (int) TokenProperties.DEFAULT_TOKEN_LIFETIME;
    /**
     * These two values are applied only in create(), so the last value set before create() wins.
     */
    private int _allowedClockSkewInSeconds = TokenProperties.DEFAULT_ALLOWED_CLOCK_SKEW_IN_SECONDS;

    /**
     * Makes it so that the subject claim is required in the JWT.
     */
    @Nonnull
    public JwtVerificationConstraintBuilder withRequireSubject() {
        _consumerBuilder.setRequireSubject();
        return this;
    }

    /**
     * @param expectedIssuer The expected issuer (iss -- or Issuer -- claim value) that the JWT must have.
     */
    @Nonnull
    public JwtVerificationConstraintBuilder withExpectedIssuer(String expectedIssuer) {
        _consumerBuilder.setExpectedIssuer(expectedIssuer);
        return this;
    }

    /**
     * Limits how far in the future the expiration time claim (exp) value may be. Unit: minutes.
     *
     * @param futureValidityInMinutes The maximum amount of future validity to accept in minutes. This is applied as a future limit to the expiration time.
     */
    @Nonnull
    public JwtVerificationConstraintBuilder withMaxFutureValidity(int futureValidityInMinutes) {
        // Stored rather than passed on at once, so create() always applies it even when this
        // method is never called.
        _maxFutureValidityInMinutes = futureValidityInMinutes;
        return this;
    }

    /**
     * Explicitly constrains the set of algorithms that the processor will accept for the JOSE "alg" (Algorithm) header
     * value and thus the algorithms/keys that will be allowed for producing and verifying digital signatures.
     *
     * @param whitelistedAlgorithms Algorithm names.
     */
    @Nonnull
    JwtVerificationConstraintBuilder withSigningAlgorithmConstraint(String... whitelistedAlgorithms) {
        // A later call replaces the permitted list rather than adding to it. PERMIT rejects any
        // alg not named here, including "none".
        _consumerBuilder.setJwsAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, whitelistedAlgorithms));
        return this;
    }

    /**
     * Explicitly constrains the set of algorithms that the processor will accept for the JWE "enc" (Encryption Method) header
     * value and thus the algorithms/keys that will be allowed for encrypting content and verifying the authenticity of that
     * encrypted content for the integrity of the AAD and ciphertext.
     *
     * @param whitelistedAlgorithms Algorithm names.
     */
    @Nonnull
    JwtVerificationConstraintBuilder withEncryptionAlgorithmConstraint(String... whitelistedAlgorithms) {
        _consumerBuilder.setJweContentEncryptionAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, whitelistedAlgorithms));
        return this;
    }

    /**
     * Explicitly constrains the set of algorithms that the processor will accept for the JWE "alg" (Algorithm) header
     * value and thus the algorithms/keys that will be allowed for key agreement, key wrapping, and key encryption.
     *
     * @param whitelistedAlgorithms Algorithm names.
     */
    @Nonnull
    JwtVerificationConstraintBuilder withKeyManagementConstraint(String... whitelistedAlgorithms) {
        _consumerBuilder.setJweAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, whitelistedAlgorithms));
        return this;
    }

    /**
     * Makes it so the JWT must be encrypted.
     *
     * @param verificationKey The public key used to verify the value in the JOSE signature component.
     * @param decryptionKey   The private key used to decrypt the JWT.
     */
    @Nonnull
    JwtVerificationConstraintBuilder withRequireEncryption(PublicKey verificationKey, PrivateKey decryptionKey) {
        // Sets the verification key for the signature inside the JWE and the decryption key for
        // the outer layer.
        _consumerBuilder
                .setEnableRequireEncryption()
                .setVerificationKey(verificationKey)
                .setDecryptionKey(decryptionKey);
        return this;
    }

    /**
     * Makes it so that a "plaintext" (not wrapped in a NESTED JWT) must have been integrity protected with some form of signature.
     *
     * @param secretKey The secret key used to sign and verify a JWT by HS256.
     */
    @Nonnull
    JwtVerificationConstraintBuilder withRequireSignatureIntegrity(SecretKey secretKey) {
        // Uses the same verification-key slot as withRequireEncryption. If both are called on one
        // builder, the later call's key wins.
        _consumerBuilder
                .setEnableRequireIntegrity()
                .setVerificationKey(secretKey);
        return this;
    }

    /**
     * Sets the allowed clock skew time (in seconds). If time-based JWT constraints are being used such as whether the JWT has expired or not, then small differences
     * in the clock time between parties can cause a JWT to be invalid. Clock skew allows you to have a few seconds of flex to accommodate those differences. The
     * default clock skew is 10 seconds.
     *
     * @param allowedClockSkewSeconds The allowed clock skew time in seconds.
     */
    @Nonnull
    JwtVerificationConstraintBuilder withAllowedClockSkewInSeconds(int allowedClockSkewSeconds) {
        // The default of 10 seconds comes from the field initializer. Values are in seconds and go
        // to the consumer only in create().
        _allowedClockSkewInSeconds = allowedClockSkewSeconds;
        return this;
    }

    /**
     * Sets the time that should be used for evaluating whether the JWT is currently (i.e. for the present time) valid or not. The default value is to use
     * the time the JWT is processed (i.e. the method call is made). Some use cases may need another option. This hook is available as a setter so the time
     * can be set to something other than the current time (i.e. say if you are verifying JWTs that were generated in the past and have since expired, for
     * example). This setter is also intended to be able to facilitate testing, if time-based constraints are being used, though, certainly, not all use
     * cases will need it.
     *
     * @param evaluationTime expected evaluation time
     */
    @Nonnull
    JwtVerificationConstraintBuilder withEvaluationTime(NumericDate evaluationTime) {
        _consumerBuilder.setEvaluationTime(evaluationTime);
        return this;
    }

    /**
     * Contains some default configurations used by this framework.
     *
     * @param consumerBuilder An arbitrary JWT consumer builder.
     * @return A JWT consumer builder with some default configurations used by this framework.
     */
    @Nonnull
    private JwtConsumerBuilder addSecureDefaults(final JwtConsumerBuilder consumerBuilder) {
        // jti, iat, nbf and exp are required on every consumer this class builds. No public method
        // can switch them off.
        return consumerBuilder
                .setRequireJwtId()
                .setRequireIssuedAt()
                .setRequireNotBefore()
                .setRequireExpirationTime();
    }

    /**
     * Creates actual JWT consumer.
     *
     * @return A JWT consumer.
     */
    @Nonnull
    JwtConsumer create() {
        // Defaults are added on the shared builder, so calling create() twice gives consumers with
        // the same settings plus anything set in between.
        return addSecureDefaults(_consumerBuilder)
                .setMaxFutureValidityInMinutes(_maxFutureValidityInMinutes)
                .setAllowedClockSkewInSeconds(_allowedClockSkewInSeconds)
                .build();
    }
}
