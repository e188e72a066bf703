/*
 * Exposes the license helper over JSON POST endpoints under /primary/license. Each endpoint calls
 * this class's own LicenseHelper method, which forwards to the injected _licenseHelper, and wraps
 * the result in a 200 response or answers 400 for an unusable parameter.
 */
package biz.brarorex.pcng.webservices.rest.resources.primary;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static jakarta.ws.rs.core.Response.Status.BAD_REQUEST;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.service.LicenseHelper;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(LicenseHelperResource.PATH)
public class LicenseHelperResource implements LicenseHelper {
    private final static Logger logger = LoggerFactory.getLogger(LicenseHelperResource.class);
    public static final String PATH = "/primary/license";
    @Inject
    private LicenseHelper _licenseHelper;

    @Override
    public String getSupportId() {
        return _licenseHelper.getSupportId();
    }

    @POST
    @Path("support/{uuid}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response support() {
        // The support id string from the delegate becomes the 200 response entity.
        return Response.ok(getSupportId()).build();
    }

    @Override
    public void initialiseLicensing() {
        _licenseHelper.initialiseLicensing();
    }

    @POST
    @Path("init/{uuid}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response init() {
        initialiseLicensing();
        return Response.ok().build();
    }

    @Override
    public boolean isModuleEnabled(ApplicationModuleEnum module) {
        return _licenseHelper.isModuleEnabled(module);
    }

    @POST
    @Path("module/{uuid}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response module(Params params) {
        String module = params.getString("module");

        // The module parameter is a serialized value decoded by DomainMarshaller; a null result is
        // answered with 400 instead of reaching the delegate.
        ApplicationModuleEnum moduleEnum = (ApplicationModuleEnum) DomainMarshaller.unmarshalSerializable(module);
        if (moduleEnum == null) {
            logger.debug("Invalid module specified in request");
            return Response.status(BAD_REQUEST).build();
        }

        boolean result = isModuleEnabled(moduleEnum);
        // The boolean is boxed as the response entity, so the body carries true or false.
        return Response.ok(Boolean.valueOf(result)).build();
    }

    @Override
    public boolean isDeviceLicensed(long deviceId) {
        return _licenseHelper.isDeviceLicensed(deviceId);
    }

    @POST
    @Path("device/{uuid}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response device(Params params) {
        String deviceId = params.getString("deviceId");

        try {
            // Long.parseLong throws NumberFormatException both for a missing parameter and for
            // text such as "12a", so either case gets a 400; "12" is queried as device 12.
            boolean licensed = isDeviceLicensed(Long.parseLong(deviceId));
            return Response.ok(Boolean.valueOf(licensed)).build();
        } catch (NumberFormatException nfe) {
            logger.debug("Skip license query for invalid device {}", deviceId);
            return Response.status(BAD_REQUEST).build();
        }
    }

}
