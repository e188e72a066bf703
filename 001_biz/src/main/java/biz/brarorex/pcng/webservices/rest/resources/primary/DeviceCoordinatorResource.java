/*
 * Exposes DeviceCoordinator over REST under /primary/device and implements that interface by
 * forwarding each method to an injected DeviceCoordinator. Each POST handler reads string fields
 * from a JSON Params body, converts them, and calls the matching interface method on this class.
 * Conversions use Long.parseLong for device ids, ExtDeviceFunction.getDeviceFunctions for function
 * sets, and DomainMarshaller for serialized values. In the handlers that parse a device id, a bad
 * id gives 400, and any other failure is logged and gives 500. The register, config, configs and
 * entity handlers bind the {uuid} segment as the site id, while vendorIntegration and status do
 * not.
 */
package biz.brarorex.pcng.webservices.rest.resources.primary;

import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
import biz.brarorex.pcng.service.DeviceCoordinator;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(DeviceCoordinatorResource.PATH)
public class DeviceCoordinatorResource implements DeviceCoordinator {

    private static final Logger logger = LoggerFactory.getLogger(DeviceCoordinatorResource.class);

    public static final String PATH = "/primary/device";

    /**
     * Target of every forwarding method; the container supplies it.
     */
    @Inject
    private DeviceCoordinator _deviceCoordinator;

    @Override
    public ExtDeviceAPI.RegisterDeviceResponse registerDevice(String uniqueName, String deviceType, Set<ExtDeviceFunction> defaultFunctions, String hostname, @Nullable String siteUuid) {
        return _deviceCoordinator.registerDevice(uniqueName, deviceType, defaultFunctions, hostname, siteUuid);
    }

    @POST
    @Path("register/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response register(final Params params, @PathParam("uuid") String siteUuid) {
        String uniqueName = params.getString("uniqueName");
        String deviceType = params.getString("deviceType");
        String defaultFunctions = params.getString("defaultFunctions");
        String hostname = params.getString("hostname");

        try {
            // The function set comes from one string parsed by getDeviceFunctions, and the {uuid}
            // path value is passed as siteUuid.
            ExtDeviceAPI.RegisterDeviceResponse response = registerDevice(uniqueName, deviceType, ExtDeviceFunction.getDeviceFunctions(defaultFunctions), hostname, siteUuid);
            // The coordinator's response object is converted by DomainMarshaller before it becomes
            // the 200 body.
            return Response.ok(DomainMarshaller.marshalRegisterDeviceResponse(response)).build();
        } catch (Exception e) {
            // SLF4J treats the trailing exception as a throwable to log with its stack trace, not
            // as a third placeholder value.
            logger.error("Register device type {} with name {} failed", deviceType, uniqueName, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @Override
    public void vendorIntegrationAvailable(String vendorId) {
        _deviceCoordinator.vendorIntegrationAvailable(vendorId);
    }

    @POST
    @Path("vendorIntegration/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response vendorIntegration(final Params params) {
        String vendorId = params.getString("vendorId");
        // There is no try block here, so any exception from the coordinator goes to the JAX-RS
        // runtime.
        vendorIntegrationAvailable(vendorId);
        return Response.ok().build();
    }

    @Override
    public void initialiseDevices(List<Long> devices, String siteUuid) {
        // The resource rejects this call outright, and no endpoint here maps to it.
        throw new UnsupportedOperationException("initialiseDevices in not supported on resource");
    }

    @Override
    public boolean setDeviceConfig(long deviceId, String configName, @Nullable String value, @Nullable String siteUuid) {
        return _deviceCoordinator.setDeviceConfig(deviceId, configName, value, siteUuid);
    }

    @POST
    @Path("config/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response config(final Params params, @PathParam("uuid") String siteUuid) {
        String deviceId = params.getString("deviceId");
        String configName = params.getString("configName");
        String value = params.getString("value");

        try {
            // Long.parseLong throws NumberFormatException for null, empty or non-numeric ids: "42"
            // updates device 42 and returns its boolean, while "42a" gives 400.
            boolean result = setDeviceConfig(Long.parseLong(deviceId), configName, value, siteUuid);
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
    public void setDeviceConfig(Map<Long, Map<String, String>> config, @Nullable String siteUuid) {
        _deviceCoordinator.setDeviceConfig(config, siteUuid);
    }

    @POST
    @Path("configs/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response configs(final Params params, @PathParam("uuid") String siteUuid) {
        String config = params.getString("config");

        try {
            // The generic cast is not checked at runtime. A payload that is not a Map fails here
            // with ClassCastException (500), but wrong key or value types only fail later, when
            // entries are read.
            @SuppressWarnings("unchecked") Map<Long, Map<String, String>> unmarshaledConfig = (Map<Long, Map<String, String>>) DomainMarshaller.unmarshalSerializable(config);
            // Turns a null unmarshal result into a NullPointerException, which the catch maps to
            // 500.
            Preconditions.checkNotNull(unmarshaledConfig);

            setDeviceConfig(unmarshaledConfig, siteUuid);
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

    @POST
    @Path("status/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response status(Params params) {
        String deviceId = params.getString("deviceId");
        String status = params.getString("status");

        try {
            // The status is unmarshalled before the id is parsed. A bad status therefore gives 500
            // even when the id is also bad, and a bad id gives 400 only once the status has
            // unmarshalled to a non-null value.
            ExtDeviceStatus unmarshaledStatus = (ExtDeviceStatus) DomainMarshaller.unmarshalSerializable(status);
            Preconditions.checkNotNull(unmarshaledStatus);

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

    @POST
    @Path("entity/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_XML)
    public Response entity(final Params params, @PathParam("uuid") String siteUuid) {
        String deviceId = params.getString("deviceId");

        try {
            // No previous site config is passed, so the export is requested with null for
            // sitePrevConfig.
            String xml = getExportedDevice(Long.parseLong(deviceId), siteUuid, null);
            // The string is returned as the XML body set by @Produces.
            return Response.ok(xml).build();
        } catch (NumberFormatException e) {
            logger.debug("Skip entity request for invalid device {}", deviceId);
            return Response.status(Response.Status.BAD_REQUEST).build();
        } catch (Exception e) {
            logger.error("Entity request for device {} failed", deviceId, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @Override
    @Nullable
    public String getExportedDevice(long deviceId, String siteUuid, @Nullable String sitePrevConfig) {
        return _deviceCoordinator.getExportedDevice(deviceId, siteUuid, sitePrevConfig);
    }
}
