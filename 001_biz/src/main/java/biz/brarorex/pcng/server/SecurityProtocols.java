/*
 * Exposes the JVM's default TLS cipher suites and protocols, read from the SSLContext.getDefault()
 * instance that is fetched once at class load and cached in a static field. The protocol list adds
 * SSLv2Hello to the JVM defaults. If the default context cannot be obtained, class initialization
 * fails and none of these helpers can be used.
 */
package biz.brarorex.pcng.server;

import biz.brarorex.pcng.util.ApplicationException;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for encrypted traffic configuration.
 */
class SecurityProtocols {

    private static final Logger logger = LoggerFactory.getLogger(SecurityProtocols.class);

    /**
     * Set during static initialization; every later lookup reads its parameters from this same
     * context.
     */
    private static final SSLContext SSL_CONTEXT = defaultContext();

    private static SSLContext defaultContext() {
        try {
            SSLContext sslContext = SSLContext.getDefault();
            SSLParameters defaultSSLParameters = sslContext.getDefaultSSLParameters();
            // The defaults are logged once, at class load, which helps when comparing them with
            // the configured overrides.
            logger.debug("Default protocols: {}", Arrays.toString(defaultSSLParameters.getProtocols()));
            logger.debug("Default ciphers  : {}", Arrays.toString(defaultSSLParameters.getCipherSuites()));
            return sslContext;
        } catch (NoSuchAlgorithmException e) {
            logger.error("SSL context creation error", e);
            // Thrown from static initialization, this surfaces as ExceptionInInitializerError on
            // first use of the class and as NoClassDefFoundError on any later use.
            throw new ApplicationException("SSL context creation error", e);
        }
    }

    /**
     * Return default cipher suites.
     *
     * @return representation of cipher suites enabled
     */
    static String[] ciphersEnabledByDefault() {
        return jvmDefaultCipherSuites();
    }

    /**
     * Return default protocols.
     *
     * @return representation of protocols enabled
     */
    static String[] protocolsEnabledByDefault() {
        // JVM defaults come first and SSLv2Hello last; distinct drops it if the JVM already lists
        // it. For example, [TLSv1.2, TLSv1.3] becomes [TLSv1.2, TLSv1.3, SSLv2Hello].
        return Stream.concat(
                Stream.of(jvmDefaultProtocols()),
                Stream.of("SSLv2Hello") // not SSLv3: it is broken
        ).distinct().toArray(String[]::new);
    }


    private static SSLParameters jvmDefaultSSLParameters() {
        return SSL_CONTEXT.getDefaultSSLParameters();
    }

    private static SSLParameters jvmSupportedSSLParameters() {
        return SSL_CONTEXT.getSupportedSSLParameters();
    }

    private static String[] jvmDefaultCipherSuites() {
        return jvmDefaultSSLParameters().getCipherSuites();
    }

    private static String[] jvmSupportedCipherSuites() {
        return jvmSupportedSSLParameters().getCipherSuites();
    }

    private static String[] jvmDefaultProtocols() {
        return jvmDefaultSSLParameters().getProtocols();
    }

    /**
     * Supported {@code RC4_128} cipher suites, excluding anonymous/export/Kerberos ones.
     *
     * @return the non-anonymous/export/Kerberos {@code RC4_128} ciphers supported by JVM
     */
    private static Stream<String> ciphers_RC4() {
        return Stream.of(jvmSupportedCipherSuites())
                .filter(c -> StringUtils.contains(c, "RC4_128"))
                .filter(c -> !StringUtils.containsIgnoreCase(c, "_anon_"))
                .filter(c -> !StringUtils.containsIgnoreCase(c, "export"))
                .filter(c -> !StringUtils.containsIgnoreCase(c, "KRB"));
    }

}
