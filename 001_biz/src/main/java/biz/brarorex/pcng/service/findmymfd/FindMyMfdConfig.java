/*
 * Supplies settings for publishing find-my-MFD data: the publish URL, a bearer token and an
 * environment-specific base URL. A single environment choice drives both the base URL's path
 * segment and the name of the credentials resource. Testing mode wins over development, and
 * anything else counts as production. The token comes from service-account credentials read from
 * the classpath, scoped for Pub/Sub and read-only storage, and refreshed on each request.
 */
package biz.brarorex.pcng.service.findmymfd;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FindMyMfdConfig {

    private static final Logger logger = LoggerFactory.getLogger(FindMyMfdConfig.class);
    private static final String PUBLISH_URL_ENV_VARIABLE = "PUBLISH_URL";
    private static final String JSON_SUFFIX = ".json";
    private static final String GOOGLE_PUBSUB_SCOPE = "https://www.googleapis.com/auth/pubsub";
    private static final String GOOGLE_STORAGE_READ_ONLY_SCOPE = "https://www.googleapis.com/auth/devstorage.read_only";
    private static final String PUBLISH_URLS_BASE = "https://cdn.vendor.example/files/find-my-mfd";

    private final ConfigManager configManager;
    private final ServerConfig serverConfig;

    @Autowired
    public FindMyMfdConfig(ConfigManager configManager, ServerConfig serverConfig) {
        this.configManager = configManager;
        this.serverConfig = serverConfig;
    }

    /**
     * On a development server the environment variable overrides configuration; when it is unset,
     * configuration is used. A blank value such as "  " is trimmed to null and returned as empty.
     */
    Optional<String> getPublishUrl() {
        final String publishUrl;
        if (serverConfig.isRunningInDevelopmentEnvironment() && getPublishUrlFromEnvVariable() != null) {
            publishUrl = getPublishUrlFromEnvVariable();
        } else {
            publishUrl = configManager.getString("find-my-mfd.publish-url");
        }
        return Optional.ofNullable(StringUtils.trimToNull(publishUrl));
    }

    /**
     * A missing credentials resource or an IOException during load or refresh both yield an empty
     * Optional instead of an exception. Each call fetches a fresh access token.
     */
    Optional<String> getAuthorizationToken() {
        try {
            Optional<GoogleCredentials> credentials = getCredentials();
            if (credentials.isPresent()) {
                return Optional.of("Bearer " + credentials.get().refreshAccessToken().getTokenValue());
            }
        } catch (IOException e) {
            logger.error("Failed to get access token!", e);
        }
        return Optional.empty();
    }

    String getBaseUrl() {
        // The environment name is lower-cased, so in production the base constant is followed by
        // "/prod/".
        final String baseUrl = String.format("%s/%s/", PUBLISH_URLS_BASE, getEnvironment().name().toLowerCase());
        logger.debug("Resolve publisher URLs from: {}", baseUrl);
        return baseUrl;
    }

    private enum Environment {
        DEV, PROD, TEST
    }

    private Environment getEnvironment() {
        // The testing flag is checked first, so a development server with testing enabled resolves
        // to TEST rather than DEV.
        if (isTesting()) {
            return Environment.TEST;
        }

        if (serverConfig.isRunningInDevelopmentEnvironment()) {
            return Environment.DEV;
        }

        return Environment.PROD;
    }

    private boolean isTesting() {
        return configManager.getBoolean("find-my-mfd.testing", false);
    }

    private Optional<GoogleCredentials> getCredentials() {
        // For example, DEV gives "dev.json". With no leading slash, the name resolves relative to
        // this class's package.
        String filename = getEnvironment().name().toLowerCase() + JSON_SUFFIX;
        try (InputStream in = getClass().getResourceAsStream(filename)) {
            // A missing resource gives a null stream, which try-with-resources accepts. This case
            // is logged and falls through to empty.
            if (in != null) {
                GoogleCredentials creds = GoogleCredentials.fromStream(in).createScoped(
                    Arrays.asList(GOOGLE_PUBSUB_SCOPE, GOOGLE_STORAGE_READ_ONLY_SCOPE));
                return Optional.of(creds);
            }
            logger.error("Could not load credentials file : {} !", filename);

        } catch (IOException e) {
            logger.error("Failed to load credentials from file : {} !", filename, e);
        }
        return Optional.empty();
    }

    /**
     * Kept as its own overridable package-private method, so a subclass can replace the
     * environment read.
     */
    @VisibleForTesting
    @Nullable
    String getPublishUrlFromEnvVariable() {
        return System.getenv(PUBLISH_URL_ENV_VARIABLE);
    }
}
