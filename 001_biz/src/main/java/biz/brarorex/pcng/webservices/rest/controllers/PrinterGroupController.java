/*
 * Exposes a GET on /internal/printer_groups that returns the printer group list as JSON. The
 * controller implements PrinterGroupService itself, but it does no lookup of its own: it checks
 * the request and then hands the call to the injected PrinterGroupService.
 */
package biz.brarorex.pcng.webservices.rest.controllers;

import biz.brarorex.pcng.web.util.WebUtils;
import biz.brarorex.pcng.webservices.rest.model.PrinterGroupViewModel;
import biz.brarorex.pcng.webservices.rest.services.PrinterGroupService;

import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

/**
 * Get support for printer groups list.
 */
@Path(PrinterGroupController.PATH)
public class PrinterGroupController implements PrinterGroupService {

    public static final String PATH = "/internal/printer_groups";

    @Inject
    private ServletContext context;

    @Inject
    private HttpServletRequest request;

    @Inject
    private HttpServletResponse response;

    @Inject
    private PrinterGroupService service;

    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/")
    public List<PrinterGroupViewModel> findAll() {
        // Uses the general security check rather than the admin-UI variant the fleet deploy
        // endpoints use, and it must run before the delegation.
        WebUtils.validateSecurityAndConfigureRequest(request, response, true);
        return service.findAll();
    }
}
