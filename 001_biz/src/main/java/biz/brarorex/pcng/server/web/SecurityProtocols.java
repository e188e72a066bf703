/*
 * Sets JVM-wide TLS system and security properties for either a strong or a compatible mode, and
 * derives the default protocol and cipher suite lists that the Jetty SSL setup starts from.
 * configureDefaults writes properties such as client protocols, named groups, DH key size, LDAPS
 * endpoint identification and disabled algorithms. In most cases a value the operator has already
 * set is kept. The lists come from the JVM default SSLContext, which is fetched once and cached in
 * a static field. Lists computed after that first fetch therefore reflect whatever properties were
 * in effect when it happened.
 */
package biz.brarorex.pcng.server.web;

import biz.brarorex.pcng.util.ApplicationException;

import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityProtocols {

    private static final Logger logger = LoggerFactory.getLogger(SecurityProtocols.class);

    private static final String JDK_TLS_DISABLED_ALGORITHMS = "jdk.tls.disabledAlgorithms"; //Disabled ciphers
    private static final String JDK_TLS_NAMED_GROUPS = "jdk.tls.namedGroups";
    private static final String JDK_TLS_EPHEMERAL_DHKEY_SIZE = "jdk.tls.ephemeralDHKeySize";

    /**
     * Written and read only inside the synchronized defaultContext, so lazy initialisation happens
     * once across threads.
     */
    private static SSLContext SSL_CONTEXT = null;

    private static synchronized SSLContext defaultContext() {
        if (SSL_CONTEXT == null) {
            try {
                final SSLContext sslContext = SSLContext.getDefault();
                final SSLParameters defaultSSLParameters = sslContext.getDefaultSSLParameters();
                if (logger.isDebugEnabled()) {
                    logger.debug("Default protocols: {}", Arrays.toString(defaultSSLParameters.getProtocols()));
                    logger.debug("Default ciphers  : {}", Arrays.toString(defaultSSLParameters.getCipherSuites()));
                }
                SSL_CONTEXT = sslContext;
            } catch (final NoSuchAlgorithmException e) {
                logger.error("SSL context creation error", e);
                throw new ApplicationException("SSL context creation error", e);
            }
        }
        return SSL_CONTEXT;
    }

    static synchronized void configureDefaults(final boolean usingStrongDefaults) {
        logger.info("Setting up {} security defaults", usingStrongDefaults ? "strong" : "compatible");

        setupTlsClientProtocols(usingStrongDefaults);
        setupTlsNamedGroupsSetting(usingStrongDefaults);
        setupTlsDhKeySize(usingStrongDefaults);
        configureLdapsEndpointIdentification(usingStrongDefaults);
        configureDisabledTlsAlgorithms(usingStrongDefaults);

        // Strong mode refuses renegotiation started by clients. Compatible mode turns off the
        // certificate status request extension on the client side and the FFDHE extension.
        if (usingStrongDefaults) {
            System.setProperty("jdk.tls.rejectClientInitiatedRenegotiation", "true");
        } else { // Enable legacy settings for compatibility mode only
            System.setProperty("jdk.tls.client.enableStatusRequestExtension", "false");
            System.setProperty("jsse.enableFFDHEExtension", "false");
        }
    }

    /**
     * A missing security property becomes an empty string. In compatible mode the TLS_RSA_* entry
     * is removed and the empty slot collapsed. Example: "SSLv3, TLS_RSA_*, RC4" becomes "SSLv3, ,
     * RC4" and then "SSLv3, RC4". The property is written back in both modes.
     */
    private static void configureDisabledTlsAlgorithms(final boolean usingStrongDefaults) {
        String disabledAlgorithms = Optional.ofNullable(Security.getProperty(JDK_TLS_DISABLED_ALGORITHMS))
                .map(String::trim)
                .orElse("");

        if (!usingStrongDefaults) //re-allow RSA key exchange cipher suites in compatibility mode
            disabledAlgorithms = disabledAlgorithms.replace("TLS_RSA_*", "").replaceAll(", *,", ",");

        Security.setProperty(JDK_TLS_DISABLED_ALGORITHMS, disabledAlgorithms);
        logger.debug("Disabled TLS algorithms: {}", disabledAlgorithms);
    }

    private static String appendPropertyValue(final String propertyValue, final String valueToAppend) {
        if (StringUtils.isBlank(propertyValue)) {
            return valueToAppend;
        }
        return (propertyValue.endsWith(",")
                ? propertyValue
                : propertyValue + ", ")
                + valueToAppend;
    }

    /*package-private*/
    static String[] ciphersEnabledByDefault(final boolean strongDefaults) {
        // distinct keeps the first occurrence, so the JVM order is preserved and duplicates from
        // the compatibility list are dropped.
        return Stream.concat(
                        Stream.of(jvmDefaultCipherSuites()),
                        compatibilityCiphers(strongDefaults)
                )
                .distinct()
                .toArray(String[]::new);
    }

    private static Stream<String> compatibilityCiphers(final boolean strongDefaults) {
        return Stream.empty(); // none: the RC4 suites that ciphers_RC4 lists are broken
    }

    /*package-private*/
    static String[] protocolsEnabledByDefault(final boolean strongDefaults) {
        // Example: JVM defaults [TLSv1.3, TLSv1.2] yield [TLSv1.3, TLSv1.2, SSLv2Hello].
        return Stream.concat(
                        Stream.of(jvmDefaultProtocols()),
                        compatibilityProtocols(strongDefaults)
                )
                .distinct()
                .toArray(String[]::new);
    }

    private static Stream<String> compatibilityProtocols(final boolean strongDefaults) {
        return Stream.of("SSLv2Hello"); // not SSLv3: it is broken
    }

    /**
     * A non-blank value already set by the operator is left alone. Otherwise compatible mode sets
     * its own curve list, and strong mode keeps the JVM default.
     */
    private static void setupTlsNamedGroupsSetting(final boolean strongDefaults) {
        if (StringUtils.isNotBlank(System.getProperty(JDK_TLS_NAMED_GROUPS))) {
            logger.info("Using customized system property for jdk.tls.namedGroups : {}", System.getProperty(JDK_TLS_NAMED_GROUPS));
            return; // no further checking
        }

        if (!strongDefaults) {
            System.setProperty(JDK_TLS_NAMED_GROUPS, "secp256r1, secp384r1, secp521r1, secp160k1");
            logger.info("Activated Elliptic curve groups: {}", System.getProperty(JDK_TLS_NAMED_GROUPS));
        }
    }

    /**
     * The same operator-first rule applies: only strong mode writes 2048 when the property is
     * blank, and compatible mode keeps the JVM's default size.
     */
    private static void setupTlsDhKeySize(boolean strongDefaults) {
        if (StringUtils.isNotBlank(System.getProperty(JDK_TLS_EPHEMERAL_DHKEY_SIZE))) {
            logger.info("Using customized system property for jdk.tls.ephemeralDHKeySize: {}", System.getProperty(JDK_TLS_EPHEMERAL_DHKEY_SIZE));
            return; // no further checking
        }

        if (strongDefaults) {
            System.setProperty(JDK_TLS_EPHEMERAL_DHKEY_SIZE, "2048");
            logger.info("Activated DH key size: {}", System.getProperty(JDK_TLS_EPHEMERAL_DHKEY_SIZE));
        }
    }

    /**
     * An explicit operator value wins. Strong mode leaves endpoint identification on, and
     * compatible mode sets the property to true, which turns it off for LDAPS connections.
     */
    private static void configureLdapsEndpointIdentification(final boolean usingStrongDefaults) {
        final String disableEndpointIdentification = System.getProperty("com.sun.jndi.ldap.object.disableEndpointIdentification");
        if (StringUtils.isNotBlank(disableEndpointIdentification)) {
            logger.info("Using customized LDAPS endpoint identification setting: {}", disableEndpointIdentification);
        } else if (usingStrongDefaults) {
            logger.info("Enable improved LDAPS endpoint identification algorithm");
        } else {
            logger.debug("Disable LDAPS endpoint identification algorithm for compatibility");
            System.setProperty("com.sun.jndi.ldap.object.disableEndpointIdentification", "true");
        }
    }

    /**
     * Only compatible mode sets the client protocol list, and it replaces any value already
     * present. Strong mode leaves the property as it is.
     */
    private static void setupTlsClientProtocols(final boolean usingStrongDefaults) {
        if (!usingStrongDefaults) {
            final String protocols = "TLSv1, TLSv1.1, TLSv1.2, TLSv1.3";
            logger.debug("Setting TLS client protocols to for compatibility: {}", protocols);
            System.setProperty("jdk.tls.client.protocols", protocols);
        }
    }

    private static SSLParameters jvmDefaultSSLParameters() {
        return defaultContext().getDefaultSSLParameters();
    }

    private static SSLParameters jvmSupportedSSLParameters() {
        return defaultContext().getSupportedSSLParameters();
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
     * <p>Gets the supported RC4 ciphers, excluding anonymous, export and Kerberos suites.</p>
     */
    private static Stream<String> ciphers_RC4() {
        return Stream.of(jvmSupportedCipherSuites())
                .filter(c -> StringUtils.contains(c, "RC4_128"))
                .filter(c -> !StringUtils.containsIgnoreCase(c, "_anon_"))
                .filter(c -> !StringUtils.containsIgnoreCase(c, "export"))
                .filter(c -> !StringUtils.containsIgnoreCase(c, "KRB"));
    }

    /**
     * Prints the JVM default protocols and suites, then the disabled-algorithms property before
     * and after the compatible-mode rewrite. This shows the effect of
     * configureDisabledTlsAlgorithms on the running JVM.
     */
    public static void main(String[] args) {
        System.out.println(Arrays.toString(jvmDefaultProtocols()));
        System.out.println(Arrays.toString(jvmDefaultCipherSuites()));

        System.out.println("strong defaults: " + Security.getProperty(JDK_TLS_DISABLED_ALGORITHMS));

        configureDisabledTlsAlgorithms(false);

        System.out.println("application defaults: " + Security.getProperty(JDK_TLS_DISABLED_ALGORITHMS));
    }

}
