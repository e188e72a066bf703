/*
 * Internal admin-UI endpoints for print queues: listing queues that can be linked, listing the
 * queues of a printer, and linking or unlinking a queue and a printer. Every method first calls
 * WebUtils.validateAdminUISecurityAndConfigureRequest with the injected request and response.
 * Queries go to PhysicalPrintQueueLinker or PrinterManager, and results are mapped to
 * PrintQueueDto and serialized as JSON.
 */
package biz.brarorex.pcng.webservices.rest.resources.master;

import static java.util.stream.Collectors.toList;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.ok;

import biz.brarorex.pcng.domain.PrintQueue;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.directPrinting.PhysicalPrintQueueLinker;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.ImmutableList;

import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.springframework.stereotype.Component;

@Path("internal")
@Component
public class PrintQueuesResource {

    @Context private HttpServletRequest request;
    @Context private HttpServletResponse response;

    @Resource private PrinterManager printerManager;
    @Resource private PhysicalPrintQueueLinker physicalPrintQueueLinker;

    @GET
    @Produces(APPLICATION_JSON)
    @Path("print-queues")
    public ImmutableList<PrintQueueDto> retrieve(@QueryParam("query") Query query) {
        WebUtils.validateAdminUISecurityAndConfigureRequest(request, response, true);

        // LINKABLE is the only query value served. A missing query arrives as null and, like any
        // other value, produces a 400 reply reading "Unsupported query: …".
        if (query == Query.LINKABLE) {
            return physicalPrintQueueLinker.getLinkCandidates()
                    .stream()
                        .map(PrintQueueDto::new)
                    .collect(Collectors.collectingAndThen(toList(), ImmutableList::copyOf));
        }

        // Thrown rather than returned, because the method's return type is the JSON list, not a
        // Response.
        throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Unsupported query: " + query).build());
    }

    @GET
    @Produces(APPLICATION_JSON)
    @Path("printers/{printerId}/print-queues")
    public ImmutableList<PrintQueueDto> retrieveByPrinter(@PathParam("printerId") long printerId) {
        WebUtils.validateAdminUISecurityAndConfigureRequest(request, response, true);

        return printerManager.getQueues(printerId)
                .stream()
                    .map(PrintQueueDto::new)
                .collect(Collectors.collectingAndThen(toList(), ImmutableList::copyOf));
    }

    @POST
    @Path("printers/{printerId}/print-queues")
    public Response create(@PathParam("printerId") long printerId, String printQueueIdStr) {
        WebUtils.validateAdminUISecurityAndConfigureRequest(request, response, true);

        // validate print queue id
        try {
            long printQueueId = Long.parseLong(printQueueIdStr);
            // The linker receives the queue id first and the printer id second.
            physicalPrintQueueLinker.linkPrinters(printQueueId, printerId);
        }
        catch (IllegalStateException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity("printer or print queue where not found").build();
        }
        catch (NumberFormatException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity("invalid printQueueId: " + printQueueIdStr).build();
        }

        return ok().build();
    }

    @DELETE
    @Produces(APPLICATION_JSON)
    @Path("printers/{printerId}/print-queues/{printQueueId}")
    public void deletePrintQueue(@PathParam("printerId") String printerId, @PathParam("printQueueId") long printQueueId) {
        WebUtils.validateAdminUISecurityAndConfigureRequest(request, response, true);
        physicalPrintQueueLinker.unlink(printQueueId);
    }

    /**
     * Field visibility ANY lets Jackson serialize these package-private fields directly, with no
     * getters, using the field names as JSON keys.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    private static class PrintQueueDto {
        long id;
        String nameUnnormalised;
        String serverUnnormalised;

        String displayName;

        /**
         * Copies the id, the unnormalised server and queue names, and the display name from the
         * PrintQueue when the DTO is built.
         */
        PrintQueueDto(PrintQueue printQueue) {
            id = printQueue.getId();
            serverUnnormalised = printQueue.getServerUnnormalised();
            nameUnnormalised = printQueue.getNameUnnormalised();

            this.displayName = printQueue.getDisplayName();
        }
    }

    /**
     * Values of the "query" parameter on the print-queues listing.
     */
    public static enum Query {
        LINKABLE
    }
}
