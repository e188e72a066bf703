/*
 * Downloads one file over HTTP to a local path, using an OkHttp client built by the given
 * RegionalDocProcClient so its proxy and certificate settings apply. The request is executed
 * synchronously. A non-success status or a missing body fails the call. Otherwise the body is
 * streamed straight into the output file.
 */
package biz.brarorex.pcng.service.scan.ocr;

import com.codahale.metrics.annotation.Timed;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.retry.annotation.Retryable;

public class FileDownloader {

    private static final Logger logger = LoggerFactory.getLogger(FileDownloader.class);

    FileDownloader() {
    }

    /**
     * Retries go through the interceptor bean named here. Each attempt reopens the output with
     * FileOutputStream, which truncates it, so a retry overwrites any partial file left by the
     * failed attempt.
     */
    @Retryable(interceptor = "transferRetryInterceptor")
    @Timed
    public void download(final String fileUrl,
                         final String outputFilePath,
                         final RegionalDocProcClient docProcClient /* used for proxy */)
            throws IOException {

        // A fresh client is built per call, so changes made through configureDisableProxy or
        // configureTrustAll before this point take effect.
        final OkHttpClient httpClient = docProcClient.createHttpClient();
        final Request request = new Request.Builder()
                .url(fileUrl)
                .build();

        logger.info("Downloading file from URL: {} with proxy: {}", fileUrl, httpClient.proxy());
        // Try-with-resources closes the response, and with it the connection, on every exit path,
        // including the thrown status error.
        try (final Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // An IOException here is what the retry interceptor sees for HTTP failures such as
                // 404 or 503.
                throw new IOException("Unexpected HTTP status " + response.code() + " for URL: " + fileUrl);
            }
            // Throws NullPointerException with this message when OkHttp gives no body.
            final ResponseBody responseBody = Objects.requireNonNull(response.body(), "No response body");
            try (final BufferedInputStream in = new BufferedInputStream(responseBody.byteStream());
                 final FileOutputStream fileOutputStream = new FileOutputStream(outputFilePath)) {

                // transferTo copies until end of stream and returns the byte count, which is used
                // only for the debug log.
                final long size = in.transferTo(fileOutputStream);

                if (logger.isDebugEnabled()) {
                    logger.debug("Saved {} from {}", FileUtils.byteCountToDisplaySize(size), fileUrl);
                }
            }
        }
        logger.info("Download complete for URL: {}", fileUrl);
    }
}
