/*
 * Fetches the current publish URL from a remote endpoint, url.json under FindMyMfdConfig's base
 * URL, sending the authorization token. When the fetched URL differs from the stored one, it
 * writes the URL and its type into the find-my-mfd configuration keys. update is called both by
 * the daily scheduler and by the executor's on-demand fallback. It is synchronized so the two
 * cannot interleave their read-compare-write. It reports failure as an empty Optional instead of
 * throwing.
 */
package biz.brarorex.pcng.service.findmymfd;

import biz.brarorex.pcng.domain.findmymfd.FindMyMfdPublishUrl;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.ApplicationException;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;

@Service
public class FindMyMfdPublishUrlConfig {
    private static final Logger logger = LoggerFactory.getLogger(FindMyMfdPublishUrlConfig.class);

    private final FindMyMfdConfig config;
    private final ConfigManager configManager;

    @Autowired
    public FindMyMfdPublishUrlConfig(final FindMyMfdConfig config, final ConfigManager configManager) {
        this.config = config;
        this.configManager = configManager;
    }

    @VisibleForTesting
    PublishUrlConfig createPublishUrlConfig(final FindMyMfdConfig config) {
        final Retrofit retrofit = new Retrofit.Builder()
                                      .baseUrl(config.getBaseUrl())
                                      .addConverterFactory(JacksonConverterFactory.create())
                                      .build();

        return retrofit.create(PublishUrlConfig.class);
    }

    public synchronized Optional<FindMyMfdPublishUrl> update() {
        try {
            final FindMyMfdPublishUrl publishUrl = latestConfig();
            updateOnChange(publishUrl);
            return Optional.of(publishUrl);
        } catch (final ApplicationException e) {
            logger.error("Failed to check for configuration data: {}", String.valueOf(e));
            return Optional.empty();
        }
    }

    /**
     * Two failures become ApplicationException: no authorization token, or no usable response.
     */
    private FindMyMfdPublishUrl latestConfig() {
        return latestConfig(config.getAuthorizationToken()
                               .orElseThrow(() -> new ApplicationException("Failed to obtain authorization token")))
               .orElseThrow(() -> new ApplicationException("Failed to get URL configuration"));
    }

    private void updateOnChange(final FindMyMfdPublishUrl publishUrl) {
        final String currentUrl = configManager.getString("find-my-mfd.publish-url");

        // The type is written only together with a URL change, so a new type with an unchanged URL
        // is not stored.
        if (Objects.equals(publishUrl.url.toString(), currentUrl)) {
            logger.debug("Environment URL configuration unchanged: {}", publishUrl);
        } else {
            logger.info("Updating environment publish URL to: {}", publishUrl);
            configManager.setString("find-my-mfd.publish-url", publishUrl.url.toString());
            configManager.setString("find-my-mfd.publish-url-type", publishUrl.type.name());
        }
    }

    /**
     * A non-2xx response, a 2xx with no body and an I/O error all give an empty result. execute is
     * synchronous and blocks the calling thread until the response arrives.
     */
    private Optional<FindMyMfdPublishUrl> latestConfig(final String authorizationToken) {
        try {
            final Response<FindMyMfdPublishUrl> response = createPublishUrlConfig(config).fetch(authorizationToken).execute();
            logger.debug("URL configuration response: {} - {}", response, response.body());

            if (response.isSuccessful()) {
                return Optional.ofNullable(response.body());
            }
        } catch (final IOException e) {
            logger.error("Failed to retrieve latest configuration: {}", String.valueOf(e));
        }
        return Optional.empty();
    }

    /**
     * "url.json" is relative and so resolves against the base URL.
     */
    interface PublishUrlConfig {
        @GET("url.json")
        Call<FindMyMfdPublishUrl> fetch(@Header("Authorization") String authorizationToken);
    }
}
