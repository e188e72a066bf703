/*
 * Base for site-side proxies that call the parent server over HTTP with JAX-RS. Each subclass
 * fixes a base path, and every call posts to that path plus a method name plus this server's UUID.
 * Calls go through a lazily created client held by the proxy instance, and any status other than
 * 200 becomes a WebApplicationException. Request logging can include parameters, with keys listed
 * by a subclass redacted. setConfigManager must be called before the first request, since timeouts
 * and logging read it.
 */
package biz.brarorex.pcng.service.proxy;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.JerseyUtils;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.MoreObjects;
import com.google.common.base.Stopwatch;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used for HTTP proxies to "parent" when in site mode.
 */
public abstract class ProxyBase {

    private static final Logger logger = LoggerFactory.getLogger(ProxyBase.class);
    
    /**
     * Target used by tests in place of the primary server.
     */
    @Nullable
    private static WebTarget _testTarget;
    /**
     * Default timeout for HTTP calls in milliseconds.
     */
    private static final int DEFAULT_HTTP_TIMEOUT_MS = 60000;
    /**
     * Cache and reuse connections.
     */
    @Nullable
    private Client _httpClient;
    private ConfigManager _configManager;
    private String _basePath;
    /**
     * Per-proxy switch; parameters are logged only if this and the
     * system.site.verbose-proxy-logging config flag are both true.
     */
    private final boolean _verboseLogging;

    public ProxyBase(String path, final boolean verboseLogging) {
        setBasePath(path);
        _verboseLogging = verboseLogging;
    }

    public ProxyBase(String path) {
        this(path, true);
    }

    private boolean configuredVerboseLogging() {
        return _verboseLogging && _configManager.getBooleanWithDefault("system.site.verbose-proxy-logging", false);
    }

    private void setBasePath(String path) {
        _basePath = path;
    }

    /**
     * Stores into a static field, so a target set through any one proxy is used by every proxy
     * instance.
     */
    public void setTestTarget(WebTarget testTarget) {
        _testTarget = testTarget;
    }

    private synchronized Client getClient() {
        // Config is in seconds, scaled to milliseconds; 0, the default, falls back to 60000, while
        // e.g. 30 gives 30000.
        int timeoutMs = 1000 * getConfigManager().getInteger("system.site.service-http-timeout-secs", 0);
        if (timeoutMs == 0) {
            timeoutMs = DEFAULT_HTTP_TIMEOUT_MS;
        }

        // Created once under the method's lock; the timeout and logging flag computed on later
        // calls are not applied to the existing client.
        if (_httpClient == null) {
            _httpClient = JerseyUtils.createHttpClient(timeoutMs,
                    configuredVerboseLogging() && logger.isDebugEnabled());
        }
        return _httpClient;
    }

    private Response postRequest(String path, @Nullable Object params) {
        return postRequest(path, params, MediaType.APPLICATION_JSON_TYPE);
    }

    /**
     * The response is returned open for the caller to read or close; runtime failures during the
     * call are logged with the path and rethrown unchanged.
     */
    private <T> Response postRequest(String path, @Nullable T params, final MediaType mediaType) {
        WebTarget resource = WebTarget();
        String fullPath = fullPath(path);
        Stopwatch stopwatch = Stopwatch.createStarted();

        Response response;

        try {
            logRequest(params, fullPath);

            // Accepts JSON or XML replies while sending params in the given media type, which is
            // JSON unless postEntity asked for an octet stream.
            response = resource.path(fullPath) //
                    .request(MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML) //
                    .post(Entity.entity(params, mediaType));
        } catch (RuntimeException rte) {
            logger.error("Unable to invoke primary server with: \"{}\". Error: {}", fullPath, rte.getMessage());
            throw rte;
        }

        // Status is checked before returning, so callers only receive 200 responses.
        checkResponse(fullPath, response, stopwatch.elapsed(TimeUnit.MILLISECONDS));
        return response;
    }

    /**
     * Post the entity as an octet stream.
     */
    Response postEntity(String path, Object entity) {
        return postRequest(path, entity, MediaType.APPLICATION_OCTET_STREAM_TYPE);
    }

    /**
     * Use when the caller only cares about errors and does not get a response entity.
     */
    protected void post(String path, @Nullable Object params) {
        // Closed at once because no body is read, releasing the connection.
        postRequest(path, params).close();
    }

    /**
     * Retrieve a typed response
     *
     * @param path Relative path after base. E.g. /getSomething
     * @param params Parameters for the POST
     * @param entityClass Type of response expected
     * @param <T> Type of the response entity
     *
     * @return Deserialised response, or null if none was returned
     */
    protected <T> T post(String path, @Nullable Object params, Class<T> entityClass) {
        // An empty reply is logged as an error and returned as null rather than thrown.
        return postWithOptionalResponse(path, params, entityClass).orElseGet(() -> {
            logger.error("No response returned where one is expected, use postWithOptionalResponse for path: {}", path);
            return null;
        });
    }

    /**
     * Retrieve a typed response.
     *
     * @param path Relative path after base. E.g. /getSomething
     * @param params Parameters for the POST
     * @param entityClass Type of response expected
     * @param <T> Type of the response entity
     *
     * @return Deserialised response if supplied.
     */
    <T> Optional<T> postWithOptionalResponse(String path, @Nullable Object params, Class<T> entityClass) {
        Response response = postRequest(path, params);
        // A null entity from readEntity becomes an empty Optional.
        return Optional.ofNullable(response.readEntity(entityClass));
    }

    private WebTarget WebTarget() {
        // Without a test target, the parent's base URL is rebuilt on every call with /rpc/api/rest
        // appended.
        if (_testTarget == null) {
            final URI baseURI = WebUtils.getPrimaryServerBaseUrl(true)
                    .path("/rpc/api/rest")
                    .build();
            return getClient().target(baseURI);
        }
        return _testTarget;
    }

    private String fullPath(String path) {
        // Joins segments with slashes, e.g. base /primary/license and path module give
        // /primary/license/module/ followed by this server's UUID.
        return UriBuilder.fromPath(_basePath)
                .path(path)
                .path(ServerConfig.getInstance().getServerUuid())
                .build()
                .getPath();
    }

    /**
     * List property names that should be redacted before logging.
     */
    protected List<String> sensitiveAttributes() {
        // The default lists nothing, so all parameters are logged as they are unless a subclass
        // overrides this.
        return Collections.emptyList();
    }

    private String securityFilter(@Nullable Object params) {
        if (params == null) {
            return "";
        }

        List<String> sensitiveAttributes = sensitiveAttributes();
        // Redaction applies only to Map params, which includes the MultivaluedHashMap the proxies
        // build; other objects are logged through toString.
        if (!sensitiveAttributes.isEmpty() && params instanceof Map) {
            // Copies into a new HashMap, replacing each listed key's value with [HIDDEN] and
            // keeping the rest, so the caller's params are left unchanged.
            Map<String, Object> filteredMap = ((Map<String, Object>) params)
                    .entrySet()
                    .stream()
                    .collect(HashMap<String, Object>::new,
                            (m, e) -> m.put(e.getKey(), sensitiveAttributes.contains(e.getKey()) //
                            ? "[HIDDEN]" : e.getValue()),
                            HashMap::putAll);
            return filteredMap.toString();
        }
        return params.toString();
    }

    private void logRequest(@Nullable Object params, String fullPath) {
        if (configuredVerboseLogging()) {
            logger.debug("Posting \"{}\" with params: {}",
                    fullPath, securityFilter(params));
        } else {
            logger.debug("Posting \"{}\"", fullPath);
        }
    }

    private void checkResponse(String path, Response response, long callDurationMillis) {
        logger.debug("Response took {}ms. {}",
                callDurationMillis,
                response);

        // Only exactly 200 passes; any other status, including other 2xx codes, is logged, the
        // response is closed and a WebApplicationException carrying that status is thrown.
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            String msg = String.format("Primary server responded to command %s with status: %d - %s",
                    path, response.getStatus(), response);
            logger.error(msg);
            response.close();

            throw new WebApplicationException(new ApplicationException(msg), response.getStatus());
        }
    }

    ConfigManager getConfigManager() {
        return _configManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    @Override
    public String toString() {
        ServerConfig sc = ServerConfig.getInstance();

        // Shows the base path with the parent's address and both its plain and SSL ports.
        return MoreObjects.toStringHelper(this)
                .add("basePath", _basePath)
                .add("server", sc.getPrimaryServerAddress())
                .add("ports", Arrays.asList(
                        sc.getPrimaryServerPort(),
                        sc.getPrimaryServerSslPort()))
                .toString();
    }
}
