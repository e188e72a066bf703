/*
 * Exposes device coordination as form-encoded POST endpoints under /primary/device, most with the
 * site UUID in the {uuid} path segment. Each endpoint parses its form fields and calls the
 * matching DeviceCoordinator method on this class. That method forwards to the injected
 * coordinator, and the endpoint wraps the result in a Response. Device ids that fail
 * Long.parseLong give 400. Other exceptions are logged and give 500 with no body, except in
 * vendorIntegration, which catches nothing.
 */
package biz.brarorex.pcng.webservices.rest.resources.primary;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;

import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
import biz.brarorex.pcng.service.DeviceCoordinator;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(DeviceCoordinatorResource.PATH)
public class DeviceCoordinatorResource implements DeviceCoordinator {

    private static final Logger logger = LoggerFactory.getLogger(DeviceCoordinatorResource.class);

    public static final String PATH = "/primary/device";

    /**
     * Injected by the JAX-RS runtime. Every interface method except initialiseDevices forwards
     * straight to it, so it must be in place before any endpoint is called.
     */
    @Context
    private DeviceCoordinator _deviceCoordinator;

    @Override
    public ExtDeviceAPI.RegisterDeviceResponse registerDevice(String uniqueName, String deviceType, Set<ExtDeviceFunction> defaultFunctions, String hostname, @Nullable String siteUuid) {
        return _deviceCoordinator.registerDevice(uniqueName, deviceType, defaultFunctions, hostname, siteUuid);
    }

    @POST
    @Path("register/{uuid}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response register(@FormParam("uniqueName") String uniqueName,
                             @FormParam("deviceType") String deviceType,
                             @FormParam("defaultFunctions") String defaultFunctions,
                             @FormParam("hostname") String hostname,
                             @PathParam("uuid") String siteUuid) {
        try {
            // defaultFunctions arrives as a single string and is turned into the function set
            // before delegating. Any exception from that conversion, from registration or from
            // marshalling the response lands in the catch below.
            ExtDeviceAPI.RegisterDeviceResponse response = registerDevice(uniqueName, deviceType, ExtDeviceFunction.getDeviceFunctions(defaultFunctions), hostname, siteUuid);
            return Response.ok(DomainMarshaller.marshalRegisterDeviceResponse(response)).build();
        } catch (Exception e) {
            // With two placeholders and three arguments, SLF4J treats the trailing exception as
            // the throwable, so the stack trace is logged.
            logger.error("Register device type {} with name {} failed", deviceType, uniqueName, e);
            return Response.status(INTERNAL_SERVER_ERROR).build();
        }
    }

    @Override
    public void vendorIntegrationAvailable(String vendorId) {
        _deviceCoordinator.vendorIntegrationAvailable(vendorId);
    }

    @POST
    @Path("vendorIntegration/{uuid}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response vendorIntegration(@FormParam("vendorId") String vendorId) {
        // There is no try/catch here, so an exception from the coordinator goes to the JAX-RS
        // runtime instead of being mapped to a status by this method.
        vendorIntegrationAvailable(vendorId);
        return Response.ok().build();
    }

    @Override
    public void initialiseDevices(List<Long> devices, String siteUuid) {
        // Device initialisation has no REST endpoint here, and calling it through this resource
        // always throws.
        throw new UnsupportedOperationException("initialiseDevices in not supported on resource");
    }

    @Override
    public boolean setDeviceConfig(long deviceId, String configName, @Nullable String value, @Nullable String siteUuid) {
        return _deviceCoordinator.setDeviceConfig(deviceId, configName, value, siteUuid);
    }

    @POST
    @Path("config/{uuid}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response config(@FormParam("deviceId") String deviceId,
                           @FormParam("configName") String configName,
                           @FormParam("value") String value,
                           @PathParam("uuid") String siteUuid) {
        try {
            // Long.parseLong throws NumberFormatException for a missing field as well as for text
            // such as "abc", so both give 400. value and siteUuid pass through unchanged, and the
            // boolean outcome becomes the 200 entity.
            boolean result = setDeviceConfig(Long.parseLong(deviceId), configName, value, siteUuid);
            return Response.ok(result).build();
        } catch (NumberFormatException e) {
            // Logged at debug, not error, because a malformed id is the caller's fault rather than
            // a server failure.
            logger.debug("Skip config update for invalid device {}", deviceId);
            return Response.status(BAD_REQUEST).build();
        } catch (Exception e) {
            logger.error("Config update for device {} failed", deviceId, e);
            return Response.status(INTERNAL_SERVER_ERROR).build();
        }
    }

    @Override
    public void setDeviceConfig(Map<Long, Map<String, String>> config, @Nullable String siteUuid) {
        _deviceCoordinator.setDeviceConfig(config, siteUuid);
    }

    @SuppressWarnings("unchecked")
    @POST
    @Path("configs/{uuid}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response configs(@FormParam("config") String config,
                            @PathParam("uuid") String siteUuid) {
        try {
            // The cast only checks at runtime that the decoded object is a Map; the key and value
            // types are erased. A non-Map payload throws ClassCastException, which the generic
            // handler turns into 500.
            Map<Long, Map<String, String>> unmarshaledConfig = (Map<Long, Map<String, String>>) DomainMarshaller.unmarshalSerializable(config);
            // A null decode result throws NullPointerException here, which becomes 500, instead of
            // passing null on to the coordinator.
            Preconditions.checkNotNull(unmarshaledConfig);
            setDeviceConfig(unmarshaledConfig, siteUuid);
            return Response.ok().build();
        } catch (Exception e) {
            logger.error("Bulk config update failed", e);
            return Response.status(INTERNAL_SERVER_ERROR).build();
        }
    }

    @Override
    public void notifyDeviceStatusChanged(long deviceId, ExtDeviceStatus status) {
        _deviceCoordinator.notifyDeviceStatusChanged(deviceId, status);
    }

    @POST
    @Path("status/{uuid}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response status(@FormParam("deviceId") String deviceId,
                           @FormParam("status") String status) {
        try {
            // The status is decoded before the device id is parsed. A request with both a bad
            // status and a bad id therefore gets 500 from the decode, not 400. This endpoint takes
            // no site UUID.
            ExtDeviceStatus unmarshaledStatus = (ExtDeviceStatus) DomainMarshaller.unmarshalSerializable(status);
            Preconditions.checkNotNull(unmarshaledStatus);
            notifyDeviceStatusChanged(Long.parseLong(deviceId), unmarshaledStatus);
            return Response.ok().build();
        } catch (NumberFormatException e) {
            logger.debug("Skip status update for invalid device {}", deviceId);
            return Response.status(BAD_REQUEST).build();
        } catch (Exception e) {
            logger.error("Status update for device {} failed", deviceId, e);
            return Response.status(INTERNAL_SERVER_ERROR).build();
        }
    }

    @POST
    @Path("entity/{uuid}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_XML)
    public Response entity(@FormParam("deviceId") String deviceId,
                           @PathParam("uuid") String siteUuid) {
        try {
            // sitePrevConfig is always null from this endpoint, and the exported device text is
            // returned as the XML body.
            String xml = getExportedDevice(Long.parseLong(deviceId), siteUuid, null);
            return Response.ok(xml).build();
        } catch (NumberFormatException e) {
            logger.debug("Skip entity request for invalid device {}", deviceId);
            return Response.status(BAD_REQUEST).build();
        } catch (Exception e) {
            logger.error("Entity request for device {} failed", deviceId, e);
            return Response.status(INTERNAL_SERVER_ERROR).build();
        }
    }

    @Nullable
    @Override
    public String getExportedDevice(long deviceId, String siteUuid, @Nullable String sitePrevConfig) {
        return _deviceCoordinator.getExportedDevice(deviceId, siteUuid, sitePrevConfig);
    }
}
