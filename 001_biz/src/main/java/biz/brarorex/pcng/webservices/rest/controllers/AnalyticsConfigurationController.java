/*
 * Exposes one JAX-RS GET endpoint at /internal/analytics/enabled that returns, as JSON, the
 * boolean reported by the injected AnalyticsConfigurationService.
 */
package biz.brarorex.pcng.webservices.rest.controllers;

import biz.brarorex.pcng.service.AnalyticsConfigurationService;
import biz.brarorex.pcng.web.util.WebUtils;

import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

@Path(AnalyticsConfigurationController.PATH)
public class AnalyticsConfigurationController {

    public static final String PATH = "/internal/analytics";

    @Inject
    private ServletContext context;

    @Inject
    private HttpServletRequest request;

    @Inject
    private HttpServletResponse response;

    @Inject
    private AnalyticsConfigurationService analyticsConfigurationService;

    @GET
    @Produces("application/json")
    @Path("/enabled")
    public boolean isAnalyticsEnabled() {
        // Runs before the service lookup, so every call passes through the shared WebUtils request
        // handling before the flag is read.
        WebUtils.validateSecurityAndConfigureRequest(request, response, true);
        return analyticsConfigurationService.isEnabled();
    }

}
