package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.domain.ServerStateEnum;
import biz.brarorex.pcng.service.JerseyUtils;
import biz.brarorex.pcng.service.ServerStateManager;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the custom web content of a site server in step with the primary server. Custom content
 * (branding images, custom HTML and scripts) is managed on the primary server; when a site server
 * is asked for such a file, the file is fetched from the same URI on the primary server and stored
 * at the local path before it is served. On the primary server, and on a site server that cannot
 * reach its primary, nothing is done and the local copy (if any) is served.
 *
 * Each file is checked against the primary at most once every {@link #RECHECK_INTERVAL_MS}. A file
 * the primary no longer has is removed locally.
 */
public final class CustomContentProxy {

    private static final Logger logger = LoggerFactory.getLogger(CustomContentProxy.class);

    private static final long RECHECK_INTERVAL_MS = TimeUnit.MINUTES.toMillis(5);

    private static final int HTTP_TIMEOUT_MS = 10000;

    private static final FastDateFormat HTTP_DATE_FORMAT =
            FastDateFormat.getInstance("EEE, dd MMM yyyy HH:mm:ss 'GMT'", DateUtils.UTC_TIME_ZONE,
                    java.util.Locale.US);

    @Nullable
    private static volatile ServerStateManager serverStateManager;

    @Nullable
    private static Client httpClient;

    /**
     * Last check time per local file path.
     */
    private static final Map<String, Long> lastChecked = new ConcurrentHashMap<>();

    private CustomContentProxy() {
        // Utility class.
    }

    /**
     * Set once at startup. Until then no file is fetched.
     */
    public static void setServerStateManager(@Nullable ServerStateManager manager) {
        serverStateManager = manager;
    }

    /**
     * Brings the local copy of a custom content file up to date from the primary server, if this
     * is a site server that is online.
     *
     * @param file the local file the request is served from
     * @param requestUri the URI the file was asked for, e.g. "/custom/login-logo.png"; the same
     *        URI is fetched from the primary server
     */
    public static void update(final File file, final String requestUri) {
        updateIfNotModifiedSince(file, requestUri, RECHECK_INTERVAL_MS);
    }

    /**
     * As {@link #update(File, String)}, checking the primary server for the file at most once in
     * the given time.
     */
    public static void updateIfNotModifiedSince(final File file, final String requestUri, final long maxAgeMillis) {
        final ServerStateManager manager = serverStateManager;
        if (manager == null) {
            return;
        }
        final ServerStateEnum state = manager.getServerState();
        if (state == null || !state.isSite() || !state.isSiteOnline()) {
            return;
        }

        final String key = file.getAbsolutePath();
        final long now = System.currentTimeMillis();
        final Long last = lastChecked.get(key);
        if (last != null && now - last < maxAgeMillis) {
            return;
        }
        lastChecked.put(key, now);

        try {
            fetchFromPrimary(file, requestUri);
        } catch (IOException | RuntimeException e) {
            // The local copy, if any, is still served.
            logger.debug("Unable to update custom content {} from the primary server: {}", requestUri, e.getMessage());
        }
    }

    private static void fetchFromPrimary(final File file, final String requestUri) throws IOException {
        final URI uri = WebUtils.getPrimaryServerBaseUrl(true).replacePath(requestUri).build();

        Response response = null;
        try {
            final var request = getClient().target(uri).request();
            if (file.isFile()) {
                request.header(HttpHeaders.IF_MODIFIED_SINCE, HTTP_DATE_FORMAT.format(new Date(file.lastModified())));
            }
            response = request.get();

            final int status = response.getStatus();
            if (status == Response.Status.OK.getStatusCode()) {
                writeFile(file, response);
                logger.debug("Updated custom content {} from the primary server", requestUri);
            } else if (status == Response.Status.NOT_FOUND.getStatusCode()) {
                if (file.isFile() && file.delete()) {
                    logger.debug("Removed custom content {}, which the primary server no longer has", requestUri);
                }
            } else if (status != Response.Status.NOT_MODIFIED.getStatusCode()) {
                logger.debug("Primary server answered {} for custom content {}", status, requestUri);
            }
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * The body is written to a temporary file next to the target and then moved over it, so a
     * reader never sees a partly written file.
     */
    private static void writeFile(final File file, final Response response) throws IOException {
        final File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir);
        }
        final File tmp = File.createTempFile(file.getName(), ".tmp", dir);
        try (InputStream in = response.readEntity(InputStream.class)) {
            Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp.toPath());
        }
    }

    private static synchronized Client getClient() {
        if (httpClient == null) {
            httpClient = JerseyUtils.createHttpClient(HTTP_TIMEOUT_MS, false);
        }
        return httpClient;
    }
}
