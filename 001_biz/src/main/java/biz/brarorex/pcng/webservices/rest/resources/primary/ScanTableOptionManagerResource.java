/*
 * Serves table-option lookups through two POST endpoints that read Params values, call the
 * same-named interface methods on this class, and reach an injected ScanTableOptionManager.
 * Results go back as JSON built by DomainMarshaller. The template endpoint first parses its args
 * string into a list of Field objects with Jackson. It answers 400 when that JSON cannot be read.
 */
package biz.brarorex.pcng.webservices.rest.resources.primary;

import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.service.ScanTableOptionManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.papercut.server.lang.scan.template.Field;
import com.papercut.server.lang.scan.template.TableOptionRow;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This resource exposes remotable methods for the primary ScanTableOptionManager
 *
 */
@Path(ScanTableOptionManagerResource.PATH)
public class ScanTableOptionManagerResource implements ScanTableOptionManager {

    public static final String PATH = "/primary/table-option";
    private final static Logger logger = LoggerFactory.getLogger(ScanTableOptionManagerResource.class);

    @Context
    private ScanTableOptionManager scanTableOptionManager;

    @Override
    public List<TableOptionRow> getRows(String source, String data, String filter) {
        return scanTableOptionManager.getRows(source, data, filter);
    }

    @Override
    public List<Field> processFieldsForTemplate(List<Field> templates) {
        return scanTableOptionManager.processFieldsForTemplate(templates);
    }

    @POST
    @Path("getRows/{uuid}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response getRowsImpl(Params params) {
        String source = params.getString("source");
        String data = params.getString("data");
        String filter = params.getString("filter");
        // The row list is turned into a JSON string before being set as the entity.
        return Response.ok(DomainMarshaller.marshalAsJson(getRows(source, data, filter))).build();
    }

    @POST
    @Path("getTableOptionForTemplate/{uuid}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response getTableOptionForTemplateImpl(Params params) {
        String _args  = params.getString("args");
        // The anonymous TypeReference subclass keeps the List<Field> element type at runtime, so
        // Jackson builds Field objects instead of generic maps.
        TypeReference<List<Field>> typeRef = new TypeReference<List<Field>>() {};
        try {
            // A new ObjectMapper is built on each request. Only JsonProcessingException is caught,
            // so other failures propagate.
            List<Field> fields = new ObjectMapper().readValue(_args, typeRef);
            return Response.ok(DomainMarshaller.marshalAsJson(processFieldsForTemplate(fields))).build();
        } catch (JsonProcessingException e) {
            // The raw unparseable args are logged at debug level only, and the caller gets 400.
            logger.debug("Incoming arguments could not be unmarshalled: {}", _args);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }
}
