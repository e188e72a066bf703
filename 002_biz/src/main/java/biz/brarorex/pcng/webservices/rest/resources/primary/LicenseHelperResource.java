/*
 * Serves license queries from secondaries through HTTP POST endpoints, each of which calls the
 * matching LicenseHelper method on this class, which in turn forwards to the injected
 * LicenseHelper. Form parameters arrive as strings and are converted before delegation, and an
 * unusable module or device value is answered with 400 Bad Request instead of reaching the
 * delegate. The {uuid} segment in each path is matched by the routing, but no method takes it as a
 * parameter.
 */
package biz.brarorex.pcng.webservices.rest.resources.primary;

import static biz.brarorex.pcng.domain.DomainMarshaller.unmarshalSerializable;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.service.LicenseHelper;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes the {@link biz.brarorex.pcng.service.LicenseHelper} as a JSON resource for secondaries
 * (replicas) to access it.
 * <p>
 * This class delegates the task to an actual LicenseHelper implementation that is injected into
 * this JSON resource.
 *
 * @see biz.brarorex.pcng.service.LicenseHelper for additional documentation.
 */
@Path(LicenseHelperResource.PATH)
public class LicenseHelperResource implements LicenseHelper {

  private static final Logger logger = LoggerFactory.getLogger(LicenseHelperResource.class);

  public static final String PATH = "/primary/license";

  @Context
  private LicenseHelper _licenseHelper;

  @Override
  public String getSupportId() {
    return _licenseHelper.getSupportId();
  }

  @POST
  @Path("support/{uuid}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response support() {
    // The support id string becomes the response entity with status 200.
    return Response.ok(getSupportId()).build();
  }

  @Override
  public void initialiseLicensing() {
    _licenseHelper.initialiseLicensing();
  }

  @POST
  @Path("init/{uuid}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response init() {
    initialiseLicensing();
    // Answers 200 with no body once initialisation returns; any exception from the delegate
    // propagates to the runtime instead of becoming a status code.
    return Response.ok().build();
  }

  @Override
  public boolean isModuleEnabled(ApplicationModuleEnum module) {
    return _licenseHelper.isModuleEnabled(module);
  }

  @POST
  @Path("module/{uuid}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response module(
      @FormParam("module") final String module) {

    // unmarshalSerializable rebuilds an object from the serialized form value, and the result is
    // cast to the module enum.
    final ApplicationModuleEnum moduleEnum = (ApplicationModuleEnum) unmarshalSerializable(module);
    // A null result is taken to mean an unreadable module value and is rejected before any license
    // lookup.
    if (moduleEnum == null) {
      logger.debug("Invalid module specified in request");
      return Response.status(Status.BAD_REQUEST).build();
    }

    final boolean result = isModuleEnabled(moduleEnum);
    return Response.ok(result).build();
  }

  @Override
  public boolean isDeviceLicensed(long deviceId) {
    return _licenseHelper.isDeviceLicensed(deviceId);
  }

  @POST
  @Path("device/{uuid}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response device(
      @FormParam("deviceId") final String deviceId) {

    try {
      // Long.parseLong throws NumberFormatException on null, empty, non-numeric or out-of-range
      // text, so "42" is looked up as device 42 while "12a" gets a 400.
      boolean licensed = isDeviceLicensed(Long.parseLong(deviceId));
      return Response.ok(licensed).build();
    } catch (NumberFormatException ne) {
      logger.debug("Skip license query for invalid device {}", deviceId);
      return Response.status(Status.BAD_REQUEST).build();
    }
  }
}
