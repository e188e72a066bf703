/*
 * Bridges form-encoded POSTs under /master/device to an injected DeviceCoordinator. Each endpoint
 * parses its form fields, using Long.parseLong for device ids and DomainMarshaller for structured
 * values, then calls this class's own DeviceCoordinator override, which forwards to the delegate.
 * Failures become status codes: an unparsable device id gives 400 and other exceptions are logged
 * and give 500. The register, config, configs and entity endpoints pass the {uuid} path segment on
 * as the slave UUID.
 */
package biz.brarorex.pcng.webservices.rest.resources.master;

import static com.google.common.base.Preconditions.checkNotNull;

import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
import biz.brarorex.pcng.service.DeviceCoordinator;

import com.papercut.server.lang.ext.device.ExtDeviceAPI.RegisterDeviceResponse;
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

// TODO: authenticate requests
// Note: If making the server async, return null AsyncResponse back to client
@Path(DeviceCoordinatorResource.PATH)
public class DeviceCoordinatorResource implements DeviceCoordinator {

    private static final Logger logger = LoggerFactory.getLogger(DeviceCoordinatorResource.class);

    public static final String PATH = "/master/device";

    /**
     * Delegate injected by Jersey; each supported override forwards to it unchanged.
     */
    @Context
    private DeviceCoordinator _deviceCoordinator;

    @Override
    public RegisterDeviceResponse registerDevice(String uniqueName,
                                                 String deviceType,
                                                 Set<ExtDeviceFunction> defaultFunctions,
                                                 String hostname,
                                                 @Nullable String slaveUuid) {
        return _deviceCoordinator.registerDevice(uniqueName, deviceType, defaultFunctions, hostname, slaveUuid);
    }

    /**
     * Decodes the defaultFunctions text into a set with ExtDeviceFunction.getDeviceFunctions,
     * registers the device, and returns the response marshalled by DomainMarshaller with 200. Any
     * exception, including one from decoding, gives an empty 500.
     */
    @POST @Path("register/{uuid}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response register(@FormParam("uniqueName") String uniqueName,
                             @FormParam("deviceType") String deviceType,
                             @FormParam("defaultFunctions") String defaultFunctions,
                             @FormParam("hostname") String hostname,
                             @PathParam("uuid") String slaveUuid) {
        try {
            RegisterDeviceResponse response = registerDevice(uniqueName,
                                                             deviceType,
                                                             ExtDeviceFunction.getDeviceFunctions(defaultFunctions),
                                                             hostname,
                                                             slaveUuid);
            return Response.ok(DomainMarshaller.marshalRegisterDeviceResponse(response)).build();
        } catch (Exception e) {
            // The exception is the last array element and has no placeholder, so SLF4J logs it as
            // the throwable with its stack trace rather than as a message argument.
            logger.error("Register device type {} with name {} failed",
                         new Object[] { deviceType, uniqueName, e });
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @Override
    public void vendorIntegrationAvailable(String vendorId) {
        _deviceCoordinator.vendorIntegrationAvailable(vendorId);
    }

    /**
     * There is no try block, so an exception from the delegate propagates to Jersey instead of
     * being mapped to a status here.
     */
    @POST @Path("vendorIntegration/{uuid}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response vendorIntegration(@FormParam("vendorId") String vendorId) {
        vendorIntegrationAvailable(vendorId);
        return Response.ok().build();
    }

    /**
     * Has no HTTP route and always throws UnsupportedOperationException.
     */
    public void initialiseDevices(List<Long> devices, String slaveUuid) {
        throw new UnsupportedOperationException("initialiseDevices in not supported on resource");
    }

    @Override
    public boolean setDeviceConfig(long deviceId,
                                   String configName,
                                   @Nullable String value,
                                   @Nullable String slaveUuid) {
        return _deviceCoordinator.setDeviceConfig(deviceId, configName, value, slaveUuid);
    }

    /**
     * deviceId arrives as text: "42" becomes 42L, while "abc", an empty value or a missing field
     * fails to parse and gives 400 without calling the delegate. The delegate's boolean is the
     * body of the 200 response.
     */
    @POST @Path("config/{uuid}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response config(@FormParam("deviceId") String deviceId,
                           @FormParam("configName") String configName,
                           @FormParam("value") String value,
                           @PathParam("uuid") String slaveUuid) {
        try {
            boolean result = setDeviceConfig(Long.parseLong(deviceId),
                                             configName,
                                             value,
                                             slaveUuid);
            return Response.ok(result).build();
        } catch (NumberFormatException e) {
            logger.debug("Skip config update for invalid device {}", deviceId);
            return Response.status(Response.Status.BAD_REQUEST).build();
        } catch (Exception e) {
            logger.error("Config update for device {} failed", deviceId, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @Override
    public void setDeviceConfig(Map<Long, Map<String, String>> config,
                                @Nullable String slaveUuid) {
        _deviceCoordinator.setDeviceConfig(config, slaveUuid);
    }

    /**
     * The config field carries a serialized map from device id to setting name and value, decoded
     * by DomainMarshaller.unmarshalSerializable. No id is parsed here, so decoding errors, a null
     * map and delegate failures all give 500.
     */
    @POST @Path("configs/{uuid}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response configs(@FormParam("config") String config,
                            @PathParam("uuid") String slaveUuid) {
        try {
            Map<Long, Map<String, String>> unmarshaledConfig =
                    (Map<Long, Map<String, String>>) DomainMarshaller.unmarshalSerializable(config);
            // A null decoded map raises NullPointerException here, which the catch turns into 500,
            // so the delegate never receives null.
            checkNotNull(unmarshaledConfig);
            setDeviceConfig(unmarshaledConfig, slaveUuid);
            return Response.ok().build();
        } catch (Exception e) {
            logger.error("Bulk config update failed", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @Override
    public void notifyDeviceStatusChanged(long deviceId, ExtDeviceStatus status) {
        _deviceCoordinator.notifyDeviceStatusChanged(deviceId, status);
    }

    /**
     * The status is decoded and null-checked before the id is parsed, so a null decoded status
     * gives 500 even when the id is also invalid. A valid status with an id such as "x" gives 400.
     */
    @POST @Path("status/{uuid}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response status(@FormParam("deviceId") String deviceId,
                           @FormParam("status") String status) {
        try {
            ExtDeviceStatus unmarshaledStatus = (ExtDeviceStatus) DomainMarshaller.unmarshalSerializable(status);
            checkNotNull(unmarshaledStatus);
            notifyDeviceStatusChanged(Long.parseLong(deviceId), unmarshaledStatus);
            return Response.ok().build();
        } catch (NumberFormatException e) {
            logger.debug("Skip status update for invalid device {}", deviceId);
            return Response.status(Response.Status.BAD_REQUEST).build();
        } catch (Exception e) {
            logger.error("Status update for device {} failed", deviceId, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @Override
    @Nullable
    public String getExportedDevice(long deviceId, String slaveUuid) {
        return _deviceCoordinator.getExportedDevice(deviceId, slaveUuid);
    }

    /**
     * Answers 200 with the delegate's exported device XML as the body. A null from the delegate is
     * passed unchanged to Response.ok.
     */
    @POST @Path("entity/{uuid}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_XML)
    public Response entity(@FormParam("deviceId") String deviceId,
                           @PathParam("uuid") String slaveUuid) {
        try {
            String xml = getExportedDevice(Long.parseLong(deviceId),
                                           slaveUuid);
            return Response.ok(xml).build();
        } catch (NumberFormatException e) {
            logger.debug("Skip entity request for invalid device {}", deviceId);
            return Response.status(Response.Status.BAD_REQUEST).build();
        } catch (Exception e) {
            logger.error("Entity request for device {} failed", deviceId, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

}
