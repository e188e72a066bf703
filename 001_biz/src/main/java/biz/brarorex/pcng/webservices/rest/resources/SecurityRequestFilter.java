/*
 * Checks the caller of every REST request before any resource runs, sorting each request by its
 * URI. Paths under /rpc/api/rest/primary must come from an address that passes site-server
 * authentication. Apart from a few setup paths, their last path segment must also be the UUID of a
 * registered, enabled server of site type. Internal and public API paths pass through without an
 * address check, and every other path needs an address accepted for the web services API. Each
 * rejection throws a 403 WebApplicationException, and when debug logging is on, requests that pass
 * are logged with method, URI, query string and forwarded-for header.
 */
package biz.brarorex.pcng.webservices.rest.resources;

import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationResponse;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Predicates;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Provider
public class SecurityRequestFilter implements ContainerRequestFilter {
    private static final Logger logger = LoggerFactory.getLogger(SecurityRequestFilter.class);

    @Inject
    private HttpServletRequest httpRequest;

    @Inject
    private AuthenticationManager _authManager;

    @Inject
    private ApplicationLogManager _appLogManager;

    @Inject
    private ServerManager _serverManager;

    /**
     * Filled by field injection and also settable through setConfigManager; filter uses it to work
     * out the caller's IP address.
     */
    @Inject
    private ConfigManager configManager;

    // Internal rest calls
    private final Predicate<CharSequence> internalRequests =
            Predicates.containsPattern("/rpc/api/rest/(internal|device/scan-file)/")::apply;
    // Public Rest Calls
    private final Predicate<CharSequence> publicApi =
            ((Predicate<CharSequence>) Predicates.containsPattern("/rpc/api/rest/public/")::apply)
                    .or(Predicates.containsPattern("^/api")::apply);

    /**
     * The primary prefix is tested first, so a primary path is always handled as a site-server
     * request, whatever the internal and public patterns would say about it.
     */
    @Override
    public void filter(ContainerRequestContext containerRequestContext) {
        // The caller address comes from WebUtils.getRemoteIP with the config manager, so it may
        // differ from the raw remote address that appears in the debug log below.
        String callerAddress = WebUtils.getRemoteIP(httpRequest, configManager);
        final String requestURI = httpRequest.getRequestURI();

        if (requestURI.startsWith("/rpc/api/rest/primary")) {
            AuthenticationResponse response = _authManager.authenticateSiteServerAddress(callerAddress);
            if (!response.isValid()) {
                logger.error("Site server connection from address denied '{}': {}", callerAddress, response);
                _appLogManager
                        .logWarn(getClass(), "SecurityRequestFilter.access-denied",
                                new String[]{callerAddress, httpRequest.getRequestURI()});
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }

            handleSiteServerRequest(requestURI);
        } else if (!internalRequests.test(requestURI) && !publicApi.test(requestURI)) {
            // Reached only for URIs that are neither primary, internal nor public.
            AuthenticationResponse ar = _authManager.authenticateWebServicesApiAddress(callerAddress);

            if (!ar.isValid()) {
                _appLogManager
                        .logWarn(getClass(), "SecurityRequestFilter.access-denied",
                                new String[]{callerAddress, httpRequest.getRequestURI()});
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
        }

        // log request info
        if (logger.isDebugEnabled()) {
            // The query string and X-Forwarded-For header are read only when debug logging is
            // enabled; a blank header is dropped from the message.
            String qs = httpRequest.getQueryString();
            String forwardedFor = StringUtils.trimToNull(httpRequest.getHeader("X-Forwarded-For"));
            logger.debug("REST API called: {} {}{} RemoteAddr: {}{}",
                    containerRequestContext.getMethod(),
                    httpRequest.getRequestURI(),
                    (StringUtils.isNotBlank(qs) ? "?" + qs : ""),
                    httpRequest.getRemoteAddr(),
                    (forwardedFor == null ? "" : ", XFF: " + forwardedFor));
        }
    }

    @Autowired
    public void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Setup paths such as keepalive, register, registerCreate and autosetup/setStatus skip the
     * registration check, and any path that starts with one of those prefixes skips it too. For
     * any other path the text after the last '/' is taken as the server UUID, e.g.
     * "/rpc/api/rest/primary/jobs/abc-123" gives "abc-123". A URI ending in '/' gives an empty
     * string.
     */
    private void handleSiteServerRequest(final String requestURI) {
        // We allow some requests to be handled without verifying/registering the server
        // They are mostly used for setting up the server.
        if (!requestURI.startsWith("/rpc/api/rest/primary/keepalive") &&
                !requestURI.startsWith("/rpc/api/rest/primary/register") &&
                !requestURI.startsWith("/rpc/api/rest/primary/registerCreate") &&
                !requestURI.startsWith("/rpc/api/rest/primary/autosetup/setStatus")) {
            // This is an actual request made by the site server
            // Check if it is known
            String uuid = requestURI.substring(requestURI.lastIndexOf('/') + 1);
            handleSiteServerRequest(requestURI, uuid);
        }
    }

    /**
     * Applies three checks in order (registered, enabled, site type), and each failure is a 403.
     * Only the unregistered case writes an application log warning, using the raw remote address;
     * the other two only write debug log lines.
     */
    private void handleSiteServerRequest(final String requestURI, final String uuid) {
        final Server site = _serverManager.getServerByUuid(uuid);

        if (site == null) {
            logger.info("Rejected request from unregistered site server: {}", requestURI);
            _appLogManager
                    .logWarn(getClass(), "SecurityRequestFilter.site-denied",
                            new String[]{httpRequest.getRemoteAddr(), httpRequest.getRequestURI()});
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        if (!site.isEnabled()) {
            logger.debug("Rejected request from disabled site server {}: {}", site.getServerName(), requestURI);
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        if (!site.getServerType().isSite()) {
            logger.debug("Rejected request from wrong type of server {}, type was:{} : {}", site.getServerName(), site.getServerType(), requestURI);
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        // Reached only after all three checks pass; it logs the method, URI, site name, server ID
        // and the site's major, minor and build version.
        logger.debug("{} {} from site server '{}' ({}), version={}.{}.{}", httpRequest.getMethod(),
                     httpRequest.getRequestURI(), site.getServerName(),
                     site.getId(), site.getMajorVersion(),
                     site.getMinorVersion(), site.getBuildId());
    }
}
