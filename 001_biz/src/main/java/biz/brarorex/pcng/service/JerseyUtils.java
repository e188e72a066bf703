/*
 * Builds JAX-RS HTTP clients with a timeout, optional TLS settings and optional request logging.
 * The public createHttpClient reads the server configuration to decide whether TLS is on (an SSL
 * port above zero) and whether certificate checks are skipped, then passes these choices to
 * JerseyClientBuilder. The builder's build hands its four settings to a private overload that
 * prepares any SSL context. That overload in turn calls the one that configures ClientBuilder and
 * registers logging.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.NetworkUtils;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.glassfish.jersey.logging.LoggingFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods to create Jersey HTTP clients
 */
public final class JerseyUtils {
    private static final Logger logger = LoggerFactory.getLogger(JerseyUtils.class);

    /**
     * The single timeout is used for both connect and read; under JAX-RS, a value of 0 means no
     * limit.
     */
    @Nonnull
    public static Client createHttpClient(int timeoutMs, boolean wireLogging) {
        ServerConfig sc = ServerConfig.getInstance();

        return new JerseyUtils.JerseyClientBuilder()
                .enableSsl(sc.getServerSslPort() > 0)
                .ignoreCertificateChecks(! sc.getSSLConfig().getServerSslCertificateChecks())
                .timeout(timeoutMs)
                .wireLogging(wireLogging)
                .build();
    }

    /**
     * Walks the stack and returns the first class whose name does not start with this class's
     * name; the prefix test also skips nested classes such as JerseyClientBuilder. If every frame
     * belongs to this class, its own name is returned.
     */
    private static String findCallingClass() {
        String self = JerseyUtils.class.getName();
        return StackWalker
                .getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(stream ->
                                stream.map(StackWalker.StackFrame::getDeclaringClass)
                                .filter(cls -> !cls.getName().startsWith(self))
                                .findFirst()
                                .map(Class::getName)
                                .orElse(self)
                );
    }

    /**
     * With SSL on and certificate checks kept, ctx and the verifier stay null, so the client keeps
     * the default TLS setup; only ignoreCertificateChecks installs the trust-all trust manager and
     * hostname verifier from NetworkUtils.
     */
    private static Client createHttpClient(int timeoutMs, boolean enableSsl, boolean ignoreCertificateChecks,
                                           boolean wireLogging) {
        if (enableSsl) {
            SSLContext ctx = null;
            HostnameVerifier hostnameVerifier = null;

            try {
                if (ignoreCertificateChecks) {
                    ctx = SSLContext.getInstance("TLS");
                    ctx.init(null, NetworkUtils.getTrustAllTrustManager(), null);

                    hostnameVerifier = NetworkUtils.createTrustAllHostnameVerifier();

                    // Passes NetworkUtils the name of the first class outside JerseyUtils on the
                    // call stack.
                    NetworkUtils.setupHTTPSToIgnoreHostnameAndTrustErrors(findCallingClass());
                }

                return createHttpClient(timeoutMs, wireLogging, ctx, hostnameVerifier);
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                // Checked SSL setup failures are rethrown as the unchecked ApplicationException,
                // so callers of build need not catch them.
                throw new ApplicationException("Failed to setup SSL context", e);
            }
        } else {
            return createHttpClient(timeoutMs, wireLogging, null, null);
        }
    }

    private static Client createHttpClient(int timeoutMs, boolean wireLogging, @Nullable SSLContext ctx,
                                           @Nullable HostnameVerifier hostnameVerifier) {

        final ClientBuilder builder = ClientBuilder.newBuilder();

        // The verifier is set only together with a context; both callers pass the two as null
        // together or set them together.
        if (ctx != null) {
            builder.sslContext(ctx);
            builder.hostnameVerifier(hostnameVerifier);
        }

        builder.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        builder.readTimeout(timeoutMs, TimeUnit.MILLISECONDS);

        final Client client = builder.build();

        //log requests only in development
        if (wireLogging && ServerConfig.getInstance().isRunningInDevelopmentEnvironment()) {
            // Logging is attached after build through a java.util.logging logger that has the same
            // name as this class's SLF4J logger.
            client.register(
                            LoggingFeature.builder()
                            .withLogger(java.util.logging.Logger.getLogger(logger.getName()))
                            .build());
        }

        return client;
    }

    /**
     * Collects settings through chained setters; the fields start at false and 0, so a timeout
     * that is never set reaches the client as 0.
     */
    public static class JerseyClientBuilder {
        boolean enableSsl;
        boolean ignoreCertificateChecks;
        int timeout;
        boolean wireLogging;

        public JerseyClientBuilder enableSsl(boolean enableSsl) {
            this.enableSsl = enableSsl;
            return this;
        }

        public JerseyClientBuilder ignoreCertificateChecks(boolean ignoreCertificateChecks) {
            this.ignoreCertificateChecks = ignoreCertificateChecks;
            return this;
        }

        public JerseyClientBuilder timeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public JerseyClientBuilder wireLogging(boolean wireLogging) {
            this.wireLogging = wireLogging;
            return this;
        }

        public Client build() {
            logger.debug("Create HTTP client with timeout: {}ms, SSL: {}, ignore certificates: {}, wireLogging: {}",
                timeout, enableSsl, ignoreCertificateChecks, wireLogging);

            return createHttpClient(timeout, enableSsl, ignoreCertificateChecks, wireLogging);
        }
    }
}
