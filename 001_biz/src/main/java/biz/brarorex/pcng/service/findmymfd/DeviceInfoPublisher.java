/*
 * Sends FindMyMFDMessage batches as asynchronous JSON POSTs, with an Authorization header, to a
 * configured endpoint. createPublisher checks the URL and token and appends a trailing slash.
 * getPublisher builds the Retrofit client on first use, and publish enqueues each call with a
 * callback that only logs the outcome. Nothing is retried, and the caller is never told whether a
 * post succeeded.
 */
package biz.brarorex.pcng.service.findmymfd;

import biz.brarorex.pcng.domain.findmymfd.FindMyMFDMessage;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public class DeviceInfoPublisher {
    private static final Logger logger = LoggerFactory.getLogger(DeviceInfoPublisher.class);

    private final String publisherUrl;
    private final String authorizationToken;

    private Publisher publisher;

    /**
     * Private, so every instance comes through createPublisher with its checked arguments.
     */
    private DeviceInfoPublisher(final String publisherUrl, final String authorizationToken) {
        this.authorizationToken = authorizationToken;
        this.publisherUrl = publisherUrl;
    }

    /**
     * Publish the supplied message without any future acknowledgement checks.
     *
     * This function only logs the errors.
     * @param message The message to publish.
     */
    void publish(final FindMyMFDMessage message) {
        logger.debug("Publishing message: {}", message);

        // enqueue returns at once. The outcome arrives later on CallbackResponse, on a
        // Retrofit/OkHttp thread.
        getPublisher().publish(authorizationToken, message).enqueue(new CallbackResponse());
    }

    /**
     * Callback to log the publish status.
     */
    private static class CallbackResponse implements Callback<Void> {
        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
            // On a non-2xx response, logs the code and the error body text, and try-with-resources
            // closes the body. The return skips the success log. If reading the body throws,
            // control falls through to the debug line below.
            if (!response.isSuccessful()) {
                logger.error("Publishing message was unsuccessful with response code : {}", response.code());
                try (final ResponseBody errorBody = response.errorBody()) {
                    if (errorBody != null) {
                        logger.error("Error message : {}", errorBody.string());
                    }
                    return;
                } catch (final IOException e) {
                    logger.error("Error while reading error response {}", String.valueOf(e));
                }

            }
            logger.debug("Published message with response status : {}, and response message : {}", response.code(), response.message());
        }

        @Override
        public void onFailure(Call<Void> call, Throwable t) {
            logger.error("Failed to publish message!", t);
        }
    }

    @VisibleForTesting
    Publisher getPublisher() {
        // Built on first use and then reused for every later batch sent through this instance.
        if (publisher == null) {
            final Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(publisherUrl)
                    .addConverterFactory(JacksonConverterFactory.create())
                    .build();

            publisher = retrofit.create(Publisher.class);
        }

        return publisher;
    }

    /**
     * Create an instance of {@link DeviceInfoPublisher} with the supplied {@code publisherUrl} and {@code authorizationToken}.
     *
     * @param publisherUrl The address to publish the message.
     * @param authorizationToken The token for posting the message.
     * @return A publisher.
     */
    static DeviceInfoPublisher createPublisher(final String publisherUrl, final String authorizationToken) {
        Preconditions.checkArgument(StringUtils.isNotBlank(publisherUrl), "No publisher url defined!");
        Preconditions.checkArgument(StringUtils.isNotBlank(authorizationToken), "No Authorization token defined!");
        // Retrofit needs a base URL that ends in '/', and the "./" endpoint resolves to that base,
        // so a URL ending in /publish becomes .../publish/ and every post goes there.
        return new DeviceInfoPublisher(publisherUrl.concat("/"), authorizationToken);
    }

    /**
     * The relative path "./" targets the base URL itself.
     */
    interface Publisher {
        @POST("./")
        Call<Void> publish(@Header("Authorization") String authorizationToken, @Body FindMyMFDMessage message);
    }
}
