package biz.brarorex.pcng.ext.device.fx.controller;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

/**
 * Endpoint that always responds with an empty OK.
 */
@Path("/device/fx/dummy")
public class Dummy {

    @GET
    @Produces("application/json")
    public Response doGet() {
              return Response.ok().build();
    }
}
