package biz.brarorex.pcng.server;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Arrays;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSL configuration data.
 * <p>
 * Enabled/disabled protocols and ciphers are nullable, meaning any JVM/system defaults are acceptable.
 */
class SSLParams {

    private static final Logger logger = LoggerFactory.getLogger(SSLParams.class);

    private final String[] configuredCiphers;
    private final String[] configuredProtocols;

    private SSLParams(@Nullable String[] configuredCiphers, @Nullable String[] configuredProtocols) {
        this.configuredCiphers = configuredCiphers;
        this.configuredProtocols = configuredProtocols;
    }

    /**
     * Our configured enabled/disabled list of cipher suites to be applied to
     * an SSL server or null if it doesn't make sense for the server to override
     * any existing JVM/system defaults.
     *
     * @return what should be applied to SSL server configuration
     */
    @Nullable
    String[] getConfiguredCiphers() {
        return configuredCiphers;
    }

    /**
     * Our configured enabled/disabled list of protocols to be applied to
     * an SSL server or null if it doesn't make sense for the server to override
     * any existing JVM/system defaults.
     *
     * @return what should be applied to SSL server configuration
     */
    @Nullable
    String[] getConfiguredProtocols() {
        return configuredProtocols;
    }


    /**
     * Rules enforced in this method:
     * 1) Specifying mutually exclusive enabled/disabled ciphers is not allowed.
     * 2) If disabled ciphers are specified, they are removed from the defaults.
     * 3) Where the deployment specifies no configuration, none is applied, thus leaving whatever JVM or related default as-is.
     *
     * @param defaultCiphers the <code>String[]</code> cipher suites, e.g. from {@link SecurityProtocols#ciphersEnabledByDefault()}.
     * @return what should be applied to SSL server configuration
     */
    @Nullable
    private static String[] configuredCipherSuites(String[] enabledCiphers, String[] disabledCiphers, String[] defaultCiphers) {
        Preconditions.checkState(enabledCiphers.length == 0 || disabledCiphers.length == 0,
                "Use of enabled and disabled cipher suites configuration is not allowed simultaneously");

        if (enabledCiphers.length > 0) {
            logger.info("Override SSL cipher suites to include only: {}", Arrays.toString(enabledCiphers));
            return enabledCiphers;
        } else if (disabledCiphers.length > 0) {
            logger.info("Override SSL cipher suites to exclude: {}", Arrays.toString(disabledCiphers));
            return Arrays.stream(defaultCiphers).filter(c -> !Arrays.asList(disabledCiphers).contains(c)).toArray(String[]::new);
        }

        return null;
    }

    /**
     * Rules enforced in this method:
     * 1) Specifying mutually exclusive enabled/disabled protocols is not allowed.
     * 2) If disabled protocols are specified, they are removed from the defaults.
     * 3) Where the deployment specifies no configuration, none is applied, thus leaving whatever JVM or related default as-is.
     *
     * @param defaultProtocols the <code>String[]</code> array of protocols, e.g. from {@link SecurityProtocols#protocolsEnabledByDefault()}.
     * @return what should be applied to SSL server configuration
     */
    @Nullable
    private static String[] configuredProtocols(String[] enabledProtocols, String[] disabledProtocols, String[] defaultProtocols) {
        Preconditions.checkState(enabledProtocols.length == 0 || disabledProtocols.length == 0,
                "Use of enabled and disabled SSL protocols configuration is not allowed simultaneously");

        if (enabledProtocols.length > 0) {
            logger.info("Override SSL protocols to include only: {}", Arrays.toString(enabledProtocols));
            return enabledProtocols;
        } else if (disabledProtocols.length > 0) {
            logger.info("Override SSL protocols to exclude: {}", Arrays.toString(disabledProtocols));
            return Arrays.stream(defaultProtocols).filter(p -> !Arrays.asList(disabledProtocols).contains(p)).toArray(String[]::new);
        }

        return null;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("configuredCiphers", configuredCiphers)
                .add("configuredProtocols", configuredProtocols)
                .toString();
    }


    static class Builder {

        private String[] enabledCiphers;
        private String[] disabledCiphers;

        private String[] enabledProtocols;
        private String[] disabledProtocols;

        private String[] defaultCiphers;
        private String[] defaultProtocols;

        Builder(String[] defaultCiphers, String[] defaultProtocols) {
            this.enabledCiphers = new String[0];
            this.disabledCiphers = new String[0];

            this.enabledProtocols = new String[0];
            this.disabledProtocols = new String[0];

            this.defaultCiphers = new String[0];
            this.defaultProtocols = new String[0];

            this.defaultCiphers = defaultCiphers;
            this.defaultProtocols = defaultProtocols;
        }

        Builder includeOnlyCipherSuites(String... enabledCiphers) {
            this.enabledCiphers = enabledCiphers;
            return this;
        }

        Builder disableCipherSuites(String... disabledCiphers) {
            this.disabledCiphers = disabledCiphers;
            return this;
        }

        Builder enableProtocols(String... enabledProtocols) {
            this.enabledProtocols = enabledProtocols;
            return this;
        }

        Builder disableProtocols(String... disabledProtocols) {
            this.disabledProtocols = disabledProtocols;
            return this;
        }

        SSLParams create() {
            return new SSLParams(
                    configuredCipherSuites(enabledCiphers, disabledCiphers, defaultCiphers),
                    configuredProtocols(enabledProtocols, disabledProtocols, defaultProtocols)
            );
        }
    }

}
