/*
 * Resolves the SSL cipher suite and protocol settings into the final lists, or into null when
 * nothing was overridden. Builder starts from the default arrays and from empty enable and disable
 * arrays. create() passes each pair through configuredCipherSuites and configuredProtocols. Each
 * of these returns the enabled list as given, or the defaults minus the disabled entries, or null.
 * Setting both an enabled and a disabled list of the same kind makes create() throw
 * IllegalStateException.
 */
package biz.brarorex.pcng.server.web;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Arrays;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SslParams {

    private static final Logger logger = LoggerFactory.getLogger(SslParams.class);

    /**
     * Null means no cipher override was configured; otherwise it holds the explicit enabled list
     * or the filtered defaults.
     */
    private final String[] configuredCiphers;

    private final String[] configuredProtocols;

    private SslParams(@Nullable final String[] configuredCiphers, @Nullable final String[] configuredProtocols) {
        this.configuredCiphers = configuredCiphers;
        this.configuredProtocols = configuredProtocols;
    }

    @Nullable String[] getConfiguredCiphers() {
        return configuredCiphers;
    }

    @Nullable
    String[] getConfiguredProtocols() {
        return configuredProtocols;
    }

    @Nullable
    private static String[] configuredCipherSuites(final String[] enabledCiphers, final String[] disabledCiphers,
            final String[] defaultCiphers) {

        // The enabled and disabled lists are mutually exclusive. checkState throws
        // IllegalStateException only when both are non-empty, so both being empty is allowed.
        Preconditions.checkState(enabledCiphers.length == 0 || disabledCiphers.length == 0,
                "Use of enabled and disabled cipher suites configuration is not allowed simultaneously");

        if (enabledCiphers.length > 0) {
            logger.info("Override SSL cipher suites to include only: {}", Arrays.toString(enabledCiphers));
            return enabledCiphers;
        }

        if (disabledCiphers.length > 0) {
            logger.info("Override SSL cipher suites to exclude: {}", Arrays.toString(disabledCiphers));
            // Keeps the default order and drops exact matches. For example, defaults [A, B, C]
            // with disabled [B] yield [A, C]. Disabled names that are not among the defaults have
            // no effect.
            return Arrays.stream(defaultCiphers)
                    .filter(cipher -> !Arrays.asList(disabledCiphers).contains(cipher))
                    .toArray(String[]::new);
        }
        // Returning null rather than the defaults is how callers can tell that no override was
        // made.
        return null;
    }

    @Nullable
    private static String[] configuredProtocols(final String[] enabledProtocols, final String[] disabledProtocols,
            final String[] defaultProtocols) {

        // Follows the same rule as the cipher check: setting both protocol lists throws, while
        // setting neither yields null.
        Preconditions.checkState(enabledProtocols.length == 0 || disabledProtocols.length == 0,
                "Use of enabled and disabled SSL protocols configuration is not allowed simultaneously");

        if (enabledProtocols.length > 0) {
            logger.info("Override SSL protocols to include only: {}", Arrays.toString(enabledProtocols));
            return enabledProtocols;
        }

        if (disabledProtocols.length > 0) {
            logger.info("Override SSL protocols to exclude: {}", Arrays.toString(disabledProtocols));
            return Arrays.stream(defaultProtocols)
                    .filter(protocol -> !Arrays.asList(disabledProtocols).contains(protocol))
                    .toArray(String[]::new);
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
        /**
         * An empty array means "not configured". With all four left empty, create() produces an
         * SslParams whose two fields are both null.
         */
        private String[] enabledCiphers = new String[0];

        private String[] disabledCiphers = new String[0];

        private String[] enabledProtocols = new String[0];

        private String[] disabledProtocols = new String[0];

        private final String[] defaultCiphers;

        private final String[] defaultProtocols;

        Builder(final String[] defaultCiphers, final String[] defaultProtocols) {
            this.defaultCiphers = defaultCiphers;
            this.defaultProtocols = defaultProtocols;
        }

        /**
         * Each setter replaces any earlier value. Calling it with no arguments stores an empty
         * array, which again counts as not configured.
         */
        Builder enableCipherSuites(final String... enabledCiphers) {
            this.enabledCiphers = enabledCiphers;
            return this;
        }

        Builder disableCipherSuites(final String... disabledCiphers) {
            this.disabledCiphers = disabledCiphers;
            return this;
        }

        Builder enableProtocols(final String... enabledProtocols) {
            this.enabledProtocols = enabledProtocols;
            return this;
        }

        Builder disableProtocols(final String... disabledProtocols) {
            this.disabledProtocols = disabledProtocols;
            return this;
        }

        /**
         * Validation and filtering happen here rather than in the setters, so conflicting settings
         * surface only when create() runs. The cipher check runs before the protocol check.
         */
        SslParams create() {
            return new SslParams(
                    configuredCipherSuites(enabledCiphers, disabledCiphers, defaultCiphers),
                    configuredProtocols(enabledProtocols, disabledProtocols, defaultProtocols));
        }
    }
}
