/*
 * Starts two local servers that put the library's JWT filters in front of a handler that echoes
 * the authenticated principal, and prints tokens for each command-line subject. One random HMAC
 * secret and one fresh RSA key pair are made at startup and held only in memory, so tokens printed
 * by one run do not verify in the next. The secret key cache feeds both the signed-token generator
 * and the servlet verifier, and the RSA cache feeds both the encrypted generator and the reactive
 * verifier; this sharing is what lets each printed token pass on its own port. Tomcat is started
 * first and returns, and the main thread then waits on the Netty server.
 */
package de.braretix.jwtfilter.example;

import de.braretix.jwtfilter.JwtAuthenticationProcessingFilter;
import de.braretix.jwtfilter.JwtCookieRefreshFilter;
import de.braretix.jwtfilter.ReactiveJwtAuthenticationProcessingFilter;
import de.braretix.jwtfilter.generator.JwtClaimsBuilder;
import de.braretix.jwtfilter.generator.JwtGenerator;
import de.braretix.jwtfilter.generator.JwtGenerators;
import de.braretix.jwtfilter.keys.PublicKeyCache;
import de.braretix.jwtfilter.keys.SecretKeyCache;
import de.braretix.jwtfilter.verifier.JwtVerifiers;

import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.springframework.http.server.reactive.HttpHandler;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

/**
 * Runs the servlet filters in embedded Tomcat on 127.0.0.1:8080 (signed tokens) and the reactive
 * filter in Reactor Netty on 127.0.0.1:8081 (encrypted tokens), and prints a token of each kind
 * for every subject given as an argument.
 */
@ParametersAreNonnullByDefault
public final class JwtFilterExample {

    /**
     * Both servers bind to the loopback address only, so they cannot be reached from other hosts.
     */
    private static final String HOST = "127.0.0.1";

    /**
     * Used both as the lifetime of the printed tokens, through claims(), and as the session
     * timeout of the cookie refresh filter, in minutes.
     */
    private static final long SESSION_TIMEOUT_MINUTES = 30;

    /**
     * The refresh filter tests show that a token five minutes old is reissued with an interval of
     * one minute but not with an interval of ten.
     */
    private static final long REFRESH_INTERVAL_MINUTES = 1;

    private JwtFilterExample() {}

    public static void main(String[] args) throws Exception {
        // Sized by the cache's own constant so that the random secret has the length the cache
        // expects.
        byte[] secret = new byte[SecretKeyCache.SECURE_KEY_BYTES_LENGTH];
        new SecureRandom().nextBytes(secret);
        // The pair is generated on each run; getEncoded gives PKCS#8 bytes for the RSA private key
        // and X.509 bytes for the public key, which are the forms handed to PublicKeyCache below.
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(2048);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        // The suppliers always return the same bytes, so, as KeyCachesTest shows for unchanged
        // material, each cache keeps returning the key it built first.
        SecretKeyCache secretKeys = new SecretKeyCache(() -> Optional.of(secret));
        PublicKeyCache rsaKeys = new PublicKeyCache(
                () -> Optional.of(keyPair.getPrivate().getEncoded()),
                () -> Optional.of(keyPair.getPublic().getEncoded()));
        JwtGenerator signedGenerator = JwtGenerators.createPlaintextSignedJwtGenerator(secretKeys);
        JwtGenerator encryptedGenerator = JwtGenerators.createEncryptedJwtGenerator(rsaKeys);

        // With no arguments nothing is printed and the servers start anyway; claims() is called
        // once per token, so each token gets its own builder.
        for (String subject : args) {
            System.out.println("signed token for " + subject + " (port 8080): "
                    + signedGenerator.generateJWT(claims(subject)));
            System.out.println("encrypted token for " + subject + " (port 8081): "
                    + encryptedGenerator.generateJWT(claims(subject)));
        }

        // Order matters: the processing filter is registered before the refresh filter, so the
        // authentication is already in the context when refresh runs, and the refresh tests show
        // no cookie is issued without a JwtAuthenticationToken. Per the filter tests, /public is
        // skipped, /app accepts the cookie alone, /cookie ignores a header-only token, /both needs
        // the same token in header and cookie, and other paths take the header.
        startTomcat(
                new JwtAuthenticationProcessingFilter(JwtVerifiers.createSignedPlaintextTokenVerifier(secretKeys))
                        .applyIgnoreFilterMatcher(PathPatternRequestMatcher.withDefaults().matcher("/public/**"))
                        .applyAllowCookieOnlyVerificationMatcher(PathPatternRequestMatcher.withDefaults().matcher("/app/**"))
                        .applyRequireCookieVerificationMatcher(PathPatternRequestMatcher.withDefaults().matcher("/cookie/**"))
                        .applyRequireCookieAndHeaderVerificationMatcher(
                                PathPatternRequestMatcher.withDefaults().matcher("/both/**")),
                new JwtCookieRefreshFilter(
                        signedGenerator, SESSION_TIMEOUT_MINUTES, REFRESH_INTERVAL_MINUTES, Clock.systemUTC()));

        // Same path rules as the servlet side, but tokens are decrypted with the RSA cache, and no
        // refresh filter runs on this port.
        DisposableServer netty = startNetty(
                new ReactiveJwtAuthenticationProcessingFilter(JwtVerifiers.createEncryptedTokenVerifier(rsaKeys))
                        .applyIgnoreFilterMatcher(ServerWebExchangeMatchers.pathMatchers("/public/**"))
                        .applyAllowCookieOnlyVerificationMatcher(ServerWebExchangeMatchers.pathMatchers("/app/**"))
                        .applyRequireCookieVerificationMatcher(ServerWebExchangeMatchers.pathMatchers("/cookie/**"))
                        .applyRequireCookieAndHeaderVerificationMatcher(
                                ServerWebExchangeMatchers.pathMatchers("/both/**")));

        System.out.println("Listening on http://" + HOST + ":8080 and http://" + HOST + ":8081 until stopped.");
        // Blocks until the Netty server is disposed, which keeps main alive; nothing here disposes
        // it, so the process runs until it is stopped from outside.
        netty.onDispose().block();
    }

    @Nonnull
    private static JwtClaimsBuilder claims(String subject) {
        // withLifetime takes minutes, as JwtVerifiersTest's check of 30 minutes as 1800 seconds
        // shows, so printed tokens expire after the session timeout.
        return new JwtClaimsBuilder().withSubject(subject).withLifetime(SESSION_TIMEOUT_MINUTES);
    }

    /**
     * Puts the filters in front of a servlet that answers with the principal. A first filter
     * clears the security context after each request, as Spring Security's filter chain does.
     */
    private static void startTomcat(Filter... jwtFilters) throws Exception {
        Tomcat tomcat = new Tomcat();
        // Tomcat needs a base directory for its work files, and a new temp directory keeps runs
        // apart.
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(8080);
        // Binds the connector to the loopback address instead of all interfaces.
        tomcat.getConnector().setProperty("address", HOST);

        // Root context with no document base; every response comes from the servlet below.
        Context context = tomcat.addContext("", null);
        // Registered first so that it wraps all later filters. The security context is held per
        // thread, so clearing it in finally keeps one request's authentication from reaching the
        // next request on the same pooled thread, even when a filter throws.
        addFilter(context, "clearSecurityContext", (request, response, chain) -> {
            try {
                chain.doFilter(request, response);
            } finally {
                SecurityContextHolder.clearContext();
            }
        });
        // Each filter is named after its class and mapped to every path, in the order given.
        for (Filter jwtFilter : jwtFilters) {
            addFilter(context, jwtFilter.getClass().getSimpleName(), jwtFilter);
        }

        Tomcat.addServlet(context, "principal", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                // Reads what the JWT filter put into this thread's context; null means no token
                // was accepted, yet the request still reaches the servlet.
                Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
                response.setContentType("text/plain");
                response.getWriter().println(authentication == null ? "anonymous" : authentication.getName());
            }
        });
        // Every path reaches this servlet, so each path rule can be tried by URL.
        context.addServletMappingDecoded("/*", "principal");
        tomcat.start();
    }

    /**
     * Tomcat runs filters mapped to the same URL in the order their maps were added, so the order
     * of calls here is the chain order.
     */
    private static void addFilter(Context context, String name, Filter filter) {
        FilterDef filterDef = new FilterDef();
        filterDef.setFilterName(name);
        filterDef.setFilter(filter);
        context.addFilterDef(filterDef);

        FilterMap filterMap = new FilterMap();
        filterMap.setFilterName(name);
        filterMap.addURLPattern("/*");
        context.addFilterMap(filterMap);
    }

    /**
     * Puts the filter in front of a handler that answers with the principal from
     * ReactiveSecurityContextHolder.
     */
    @Nonnull
    private static DisposableServer startNetty(ReactiveJwtAuthenticationProcessingFilter jwtFilter) {
        // The handler reads the security context that the filter supplies through the subscriber
        // context; when none is present, it answers anonymous.
        HttpHandler httpHandler = WebHttpHandlerBuilder
                .webHandler(exchange -> ReactiveSecurityContextHolder.getContext()
                        .map(securityContext -> securityContext.getAuthentication().getName())
                        .defaultIfEmpty("anonymous")
                        .flatMap(principal -> exchange.getResponse().writeWith(Mono.just(exchange.getResponse()
                                .bufferFactory().wrap((principal + "\n").getBytes(StandardCharsets.UTF_8))))))
                .filter(jwtFilter)
                .build();

        // bindNow blocks until the port is bound, so the listening line is printed only after both
        // servers are up.
        return HttpServer.create().host(HOST).port(8081).handle(new ReactorHttpHandlerAdapter(httpHandler)).bindNow();
    }
}
