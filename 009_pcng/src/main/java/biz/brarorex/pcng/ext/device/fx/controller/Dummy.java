/*
 * Answers GET /device/fx/dummy with an empty 200 response declared as JSON. RESTApplicationProxy
 * registers it when the real REST application cannot be loaded.
 */
package biz.brarorex.pcng.ext.device.fx.controller;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;

import javax.annotation.Nonnull;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/device/fx/dummy")
@DefaultAnnotation(value = Nonnull.class)
public class Dummy
{
	@GET
	@Produces("application/json")
	public Response doGet()
	{
		return Response.ok().build();
	}
}
