/*
 * Builds the Jetty server-side SslContextFactory used for TLS ports. The public entry point
 * creates a factory with the keystore path and passwords, and the include and exclude lists for
 * protocols and cipher suites. It then picks the certificate alias for a default or high-security
 * port and installs an SNI selector that prefers that alias. The include lists start from
 * SecurityProtocols defaults and are then overridden from the SSL section of ServerConfig. The
 * exclusion lists follow the same source, and auto-selection keeps Jetty's own exclusions.
 */
package biz.brarorex.pcng.server.web;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.server.ServerKeyStore;

import java.util.Arrays;
import java.util.Optional;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.ssl.X509;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JettySsl {

    private static final Logger logger = LoggerFactory.getLogger(JettySsl.class);

    /**
     * Each call returns a new factory, so the two port kinds can carry different certificate
     * aliases over the same keystore. A null alias from ServerKeyStore leaves Jetty to choose a
     * certificate itself.
     */
    public static SslContextFactory.Server createSslContextFactory(ServerConfig config, final boolean highSecurityPort) {

        SslContextFactory.Server sslContextFactory = createSslContextFactoryWithDefaults(config);

        String alias = highSecurityPort ? ServerKeyStore.getHighSecurityCertAlias() : ServerKeyStore.getCertAlias();

        if (alias != null) {    //use the configured certificate
            sslContextFactory.setCertAlias(alias);
            logger.debug("Using alias '{}' for {} SSL port.", alias, highSecurityPort ? "high security" : "default");
        }

        sslContextFactory.setSNISelector((keyType, issuers, session, sniHost, certificates) -> {
            if (sniHost == null) {
                return sslContextFactory.sniSelect(keyType, issuers, session, sniHost, certificates);
            }

            //prefer the configured alias when it matches the SNI host
            final Optional<X509> matching = certificates.stream()
                    .filter(x509 -> x509.getAlias().equals(sslContextFactory.getCertAlias()) && x509.matches(sniHost))
                    .findFirst();
            return matching.map(X509::getAlias)
                    .orElseGet(() -> sslContextFactory.sniSelect(keyType, issuers, session, sniHost, certificates));
        });

        return sslContextFactory;
    }

    /**
     * When auto-selection is on, "<auto>" is passed to SslParams as the baseline instead of the
     * factory's include list. In that case the include lists are left untouched here, and only the
     * summary is logged.
     */
    private static void overrideSslProtocols(SslContextFactory sslContextFactory, ServerConfig config) {

        final boolean autoSelectProtocols = config.getSSLConfig().isServerSslProtocolAutoSelected();
        final boolean autoSelectCipherSuites = config.getSSLConfig().isServerSslCipherSuiteAutoSelected();
        String[] defaultProtocols = autoSelectProtocols ? new String[]{"<auto>"} : sslContextFactory.getIncludeProtocols();
        String[] defaultCipherSuites = autoSelectCipherSuites ? new String[]{"<auto>"} : sslContextFactory.getIncludeCipherSuites();
        final SslParams sslParams = new SslParams.Builder(defaultCipherSuites, defaultProtocols)
                .enableProtocols(config.getSSLConfig().getServerSslProtocols())
                .disableProtocols(config.getSSLConfig().getServerSslDisabledProtocols())
                .enableCipherSuites(config.getSSLConfig().getServerSslCipherSuites())
                .disableCipherSuites(config.getSSLConfig().getServerSslDisabledCipherSuites())
                .create();

        // The include list is replaced only when auto-selection is off and SslParams produced a
        // configured list; a null list keeps the defaults set by createSslContextFactory.
        if (!autoSelectProtocols && sslParams.getConfiguredProtocols() != null) {
            logger.info("Override SSL protocols: {} => {}", Arrays.toString(defaultProtocols), Arrays.toString(sslParams.getConfiguredProtocols()));
            sslContextFactory.setIncludeProtocols(sslParams.getConfiguredProtocols());
        }

        if (!autoSelectCipherSuites && sslParams.getConfiguredCiphers() != null) {
            logger.info("Override SSL ciphers: {} => {}", Arrays.toString(defaultCipherSuites), Arrays.toString(sslParams.getConfiguredCiphers()));
            sslContextFactory.setIncludeCipherSuites(sslParams.getConfiguredCiphers());
        }

        // Reports zero ciphers when SslParams returned no cipher list.
        logger.info("Configured SSL settings with protocols: {} and {} ciphers", Arrays.toString(sslParams.getConfiguredProtocols()), sslParams.getConfiguredCiphers() != null ? sslParams.getConfiguredCiphers().length : 0);
    }

    /**
     * Layers the keystore password, key password and cipher order policy on top of the base
     * factory. The server's cipher order is used unless the config asks to follow the client's
     * order.
     */
    private static SslContextFactory.Server createSslContextFactoryWithDefaults(ServerConfig config) {
        final SslContextFactory.Server sslContextFactory = createSslContextFactory(config);

        sslContextFactory.setKeyStorePassword(config.getServerSslKeystorePassword());

        sslContextFactory.setKeyManagerPassword(config.getServerSslKeyPassword());
        sslContextFactory.setUseCipherSuitesOrder(!config.getSSLConfig().isServerSslFollowClientCipherOrder());

        return sslContextFactory;
    }

    /**
     * The include lists must be set before overrideSslProtocols runs, because it reads them back
     * as the baseline it overrides.
     */
    private static SslContextFactory.Server createSslContextFactory(ServerConfig config) {
        final boolean usingStrongDefaults = config.getSSLConfig().isUsingStrongDefaults();

        final SslContextFactory.Server server = new SslContextFactory.Server();

        server.setKeyStorePath(config.getServerSslKeystore());

        // Auto-selection keeps Jetty's built-in exclusions and only logs them. Otherwise the
        // exclusions are cleared, so the include lists alone decide what is offered.
        if (config.getSSLConfig().isServerSslProtocolAutoSelected()) {
            logger.info("Auto excluding TLS protocols: {}", Arrays.toString(server.getExcludeProtocols()));
        } else {
            server.setExcludeProtocols(); //override defaults - we'll set specific protocols
        }
        if (config.getSSLConfig().isServerSslCipherSuiteAutoSelected()) {
            logger.info("Auto excluding TLS cipher suites: {}", Arrays.toString(server.getExcludeCipherSuites()));
        } else {
            server.setExcludeCipherSuites();
        }
        server.setIncludeCipherSuites(SecurityProtocols.ciphersEnabledByDefault(usingStrongDefaults));
        server.setIncludeProtocols(SecurityProtocols.protocolsEnabledByDefault(usingStrongDefaults));

        overrideSslProtocols(server, config);
        return server;
    }
}
