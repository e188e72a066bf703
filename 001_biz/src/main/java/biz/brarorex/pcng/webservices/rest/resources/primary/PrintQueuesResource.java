/*
 * Exposes internal JSON endpoints for listing print queues and for linking them to, or unlinking
 * them from, a printer. Every endpoint first calls
 * WebUtils.validateAdminUISecurityAndConfigureRequest with the injected request and response.
 * Linking, unlinking and the linkable-candidate lookup go through PhysicalPrintQueueLinker, while
 * a printer's own queues come from PrinterManager through a child-print-queue filter. Listed
 * printers are turned into PrintQueueDto objects and returned as immutable lists.
 */
package biz.brarorex.pcng.webservices.rest.resources.primary;

import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.directPrinting.PhysicalPrintQueueLinker;
import biz.brarorex.pcng.web.util.WebUtils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.google.common.collect.ImmutableList;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
@Path("internal")
public class PrintQueuesResource {

	public enum Query {LINKABLE}
	
	@Inject private HttpServletRequest request;
	@Inject private HttpServletResponse response;
	@Inject private PrinterManager printerManager;
	@Inject private PhysicalPrintQueueLinker physicalPrintQueueLinker;
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("print-queues")
	public ImmutableList<PrintQueueDto> retrieve(@QueryParam("query") Query query) {
		WebUtils.validateAdminUISecurityAndConfigureRequest(request, response, true);

		// LINKABLE is the only supported query, so an absent query parameter arrives as null and
		// gets a 400 reading "Unsupported query: null".
		if (query == Query.LINKABLE) {
			// Each link candidate is unwrapped to a BasicPrinter first, so both list endpoints
			// build their DTOs from the same type.
			return physicalPrintQueueLinker.getLinkCandidates().stream()
					.map(p -> p.unwrap().toBasicPrinter())
					.map(PrintQueueDto::new)
					.collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableList::copyOf));
		} else {
			throw new WebApplicationException(Response
					.status(Status.BAD_REQUEST)
					.entity("Unsupported query: " + query)
					.build());
		}
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("printers/{printerId}/print-queues")
	public ImmutableList<PrintQueueDto> retrieveByPrinter(@PathParam("printerId") long printerId) {
		WebUtils.validateAdminUISecurityAndConfigureRequest(request, response, true);

		PrinterFilter pf = PrinterFilter.matchChildPrintQueues(printerId);
		return printerManager.findBasicPrinters(pf, null, false, 0, 0).stream()
				.map(PrintQueueDto::new)
				.collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableList::copyOf));
	}
	
	// The request body carries the id of the print queue to link to the printer.
	@POST 
	@Path("printers/{printerId}/print-queues")
	public Response create(@PathParam("printerId") long printerId, String printQueueIdStr) {
		WebUtils.validateAdminUISecurityAndConfigureRequest(request, response, true);
		
		// The body is parsed before the linker is called, so a body such as "abc" returns 400
		// "invalid printQueueId: abc" and links nothing; Long.parseLong does not trim, so a
		// trailing newline also fails.
		try {
			long printQueueId = Long.parseLong(printQueueIdStr);
			physicalPrintQueueLinker.linkPrinters(printQueueId, printerId);
		} catch(IllegalStateException e) {
			return Response.status(Status.BAD_REQUEST).entity("printer or print queue where not found").build();
		} catch(NumberFormatException e) {
			return Response.status(Status.BAD_REQUEST).entity("invalid printQueueId: " + printQueueIdStr).build();
		}
		return Response.ok().build();
	}

	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	@Path("printers/{printerId}/print-queues/{printQueueId}")
	public void deletePrintQueue(@PathParam("printerId") String printerId, @PathParam("printQueueId") long printQueueId) {
		WebUtils.validateAdminUISecurityAndConfigureRequest(request, response, true);
		// Only the print queue id is passed to unlink; a void resource method yields a 204 No
		// Content response.
		physicalPrintQueueLinker.unlink(printQueueId);
	}
	
	/**
	 * The fields have no getters, so any-visibility field detection is what lets Jackson serialise
	 * them.
	 */
	@JsonAutoDetect(fieldVisibility=Visibility.ANY)
	private static class PrintQueueDto {
		long id;
		String nameUnnormalised;
		String serverUnnormalised;
		String displayName;
		
		/**
		 * Copies the id, server name, printer name and display name from the BasicPrinter.
		 */
		PrintQueueDto(BasicPrinter printQueue) {
			this.id = printQueue.getId();
			this.serverUnnormalised = printQueue.getServerNameUnnormalised();
			this.nameUnnormalised = printQueue.getPrinterNameUnnormalised();
			this.displayName = printQueue.getDisplayName();
		}
	}
}
