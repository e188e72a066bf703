package biz.brarorex.pcng.server.web

import biz.brarorex.pcng.server.ServerConfig
import biz.brarorex.pcng.server.ServerKeyStore
import mu.KotlinLogging
import org.eclipse.jetty.util.ssl.SslContextFactory

object JettySsl {
    private val logger = KotlinLogging.logger {}

    /**
     * Gets a new Jetty SslContextFactory with PaperCut NG defaults.
     * Prioritizes server cipher suites unless the configuration follows the client cipher order.
     *
     * @param config server configuration to be used in Jetty configuration.
     * @param highSecurityPort indicates if high security alias is to be used for SSL certificates.
     * @return new Jetty SslContextFactory
     */
    @JvmStatic
    @JvmName("createSslContextFactory")
    fun createSslContextFactory(config: ServerConfig, highSecurityPort: Boolean) =
        createSslContextFactoryWithDefaults(config).apply {
            val certAlias = if (highSecurityPort) ServerKeyStore.getHighSecurityCertAlias() else ServerKeyStore.getCertAlias()
            // With no alias, none is set and the factory's own key selection applies.
            if (certAlias != null) {
                setCertAlias(certAlias)
                logger.debug { "Using alias '$certAlias' for ${if (highSecurityPort) "high security" else "default"} SSL port." }
            }
        }

    /**
     * Overrides/customizes Jetty SslContextFactory with user defined SSL configuration.
     *
     * @param config server SSL configuration to be applied.
     */
    private fun SslContextFactory.overrideSslProtocols(config: ServerConfig) {
        val autoSelectProtocols = config.sslConfig.isServerSslProtocolAutoSelected
        val autoSelectCipherSuites = config.sslConfig.isServerSslCipherSuiteAutoSelected
        // When auto-selected, the "<auto>" marker only feeds the merge and the log. The include
        // list is never reassigned further down for that case.
        val currentProtocols: Array<String>? = if (autoSelectProtocols) arrayOf("<auto>") else includeProtocols
        val currentCiphers: Array<String>? = if (autoSelectCipherSuites) arrayOf("<auto>") else includeCipherSuites
        val sslParams = SslParams.Builder(currentCiphers, currentProtocols) // Merge options
            .enableProtocols(*config.sslConfig.serverSslProtocols)
            .disableProtocols(*config.sslConfig.serverSslDisabledProtocols)
            .enableCipherSuites(*config.sslConfig.serverSslCipherSuites)
            .disableCipherSuites(*config.sslConfig.serverSslDisabledCipherSuites)
            .create()
        if (!autoSelectProtocols) {
            // A null merge result leaves the defaults from createSslContextFactory in place.
            if (sslParams.configuredProtocols != null) { // Set protocols if set
                logger.info { "Override SSL protocols: ${currentProtocols?.contentToString()} => ${sslParams.configuredProtocols?.contentToString()}" }
                setIncludeProtocols(*sslParams.configuredProtocols)
            }
        }
        if (!autoSelectCipherSuites) {
            if (sslParams.configuredCiphers != null) {
                logger.info { "Override SSL ciphers: ${currentCiphers?.contentToString()} => ${sslParams.configuredCiphers?.contentToString()}" }
                setIncludeCipherSuites(*sslParams.configuredCiphers)
            }
        }
        // Falls back to the base list when the merge produced nothing.
        logger.info { "Configured SSL settings with protocols: ${(sslParams.configuredProtocols ?: currentProtocols)?.contentToString()} and ${(sslParams.configuredCiphers ?: currentCiphers)!!.size} ciphers" }
    }

    private fun createSslContextFactoryWithDefaults(config: ServerConfig) = createSslContextFactory(config).apply {
        // Apply keystore settings
        setKeyStorePassword(config.serverSslKeystorePassword)
        // The key password can differ from the keystore password, so both are applied.
        setKeyManagerPassword(config.serverSslKeyPassword)
        // Server's preference order for cipher suites
        isUseCipherSuitesOrder = !config.sslConfig.isServerSslFollowClientCipherOrder
    }

    private fun createSslContextFactory(config: ServerConfig): SslContextFactory {
        val strongDefaults = config.sslConfig.isUsingStrongDefaults
        return SslContextFactory(config.serverSslKeystore).apply {
            // Keep Jetty's exclusions only when auto-selection is enabled
            if (config.sslConfig.isServerSslProtocolAutoSelected) {
                logger.info { "Auto excluding TLS protocols: ${excludeProtocols?.contentToString()}" }
            } else {
                // Clearing Jetty's exclusions makes the explicit include list decisive; Jetty
                // drops any included protocol that is also excluded.
                setExcludeProtocols()
            }

            if (config.sslConfig.isServerSslCipherSuiteAutoSelected) {
                logger.info { "Auto excluding TLS cipher suites: ${excludeCipherSuites?.contentToString()}" }
            } else {
                // Same for cipher suites: with auto-selection off, Jetty's exclusion list must not
                // filter out configured suites.
                setExcludeCipherSuites()
            }

            SecurityProtocols.ciphersEnabledByDefault(strongDefaults).also { setIncludeCipherSuites(*it) }
            SecurityProtocols.protocolsEnabledByDefault(strongDefaults).also { setIncludeProtocols(*it) }
            // Must run after the defaults are set: the merge starts from the current include
            // lists, so running it earlier would merge against an empty or default base.
            overrideSslProtocols(config)
        }
    }
}
