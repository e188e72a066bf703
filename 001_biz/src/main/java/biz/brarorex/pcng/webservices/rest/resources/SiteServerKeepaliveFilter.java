package biz.brarorex.pcng.webservices.rest.resources;

import biz.brarorex.pcng.service.ServerManager;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.ext.Provider;

/**
 * For requests to the primary REST API, sends a keepalive for the server whose id is the last path segment.
 */
@Provider
public class SiteServerKeepaliveFilter implements ContainerRequestFilter {

    @Inject
    private HttpServletRequest httpRequest;

    @Inject
    private ServerManager serverManager;

    @Override
    public void filter(ContainerRequestContext containerRequestContext) {
        String requestURI = this.httpRequest.getRequestURI();
        // Only primary REST API requests trigger a keepalive.
        if (requestURI.startsWith("/rpc/api/rest/primary")) {
            // These checks match anywhere in the URI, not just the last segment.
            if (!requestURI.contains("/keepalive") && !requestURI.contains("/registerCreate") && !requestURI.endsWith("/register")) { // keepalive and register requests are skipped
                // For example, "/rpc/api/rest/primary/status/abc" sends a keepalive for "abc". A
                // trailing slash yields an empty id.
                String uuid = requestURI.substring(requestURI.lastIndexOf('/') + 1);
                this.serverManager.keepalive(uuid);
            }
        }
    }
}
