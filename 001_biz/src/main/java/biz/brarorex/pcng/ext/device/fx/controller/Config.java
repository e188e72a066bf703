/*
 * Returns selected plugin and login settings for one device as a JSON object. The request goes
 * through withDevice, so it runs in a transaction and needs an existing device session; without
 * one the caller gets a redirect to init instead of JSON. Each value is read from the session by
 * its full config key. It is stored under that key with the vendor prefix removed.
 */
package biz.brarorex.pcng.ext.device.fx.controller;

import com.google.common.collect.Maps;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns the device configuration 
 *
 */
@Path("/device/{device:fx|dell}/ui/{device_id}/config")
public class Config extends BaseHandler {

    @SuppressWarnings("unused")
    private static final Logger logger = LoggerFactory.getLogger(Config.class);

    @GET
    @Produces("application/json") 
    public Response getConfig(@PathParam("device_id") final long deviceId) {
        logger.debug("getConfig: deviceId={}", deviceId);
        
        return withDevice(deviceId, (xeroxManager, xeroxDevice, model) -> {
            // Keys stay distinct after trimming because they all share one prefix. For example,
            // plugin.card-hold-time-millis and login.card-hold-time-millis remain separate
            // entries.
            Map<String, Object> result = Maps.newHashMap();
            
            // The second argument is given to getDeviceConfig along with the key. Its type varies
            // by setting: empty strings for the two log servers, booleans for the switches, and
            // numbers for counts and millisecond timings.
            result.put(trimConfigKey("ext-device.fuji_xerox_aip.plugin.log-socket-server"),
                    xeroxDevice.getDeviceConfig("ext-device.fuji_xerox_aip.plugin.log-socket-server", ""));
            result.put(trimConfigKey("ext-device.fuji_xerox_aip.plugin.log-syslog-server"),
                    xeroxDevice.getDeviceConfig("ext-device.fuji_xerox_aip.plugin.log-syslog-server", ""));

            result.put(trimConfigKey("ext-device.fuji_xerox_aip.plugin.inbound-connections"),
                    xeroxDevice.getDeviceConfig("ext-device.fuji_xerox_aip.plugin.inbound-connections", false));
            
            result.put(trimConfigKey("ext-device.fuji_xerox_aip.plugin.log-app-server-frequency"),
                    xeroxDevice.getDeviceConfig("ext-device.fuji_xerox_aip.plugin.log-app-server-frequency", 0));

            result.put(trimConfigKey("ext-device.fuji_xerox_aip.plugin.log-file-enabled"),
                    xeroxDevice.getDeviceConfig("ext-device.fuji_xerox_aip.plugin.log-file-enabled", true));
            result.put(trimConfigKey("ext-device.fuji_xerox_aip.plugin.log-file-max-number"),
                    xeroxDevice.getDeviceConfig("ext-device.fuji_xerox_aip.plugin.log-file-max-number", 10));

            result.put(trimConfigKey("ext-device.fuji_xerox_aip.login.in-progress-time-millis"),
                    xeroxDevice.getDeviceConfig("ext-device.fuji_xerox_aip.login.in-progress-time-millis", 5000));
            result.put(trimConfigKey("ext-device.fuji_xerox_aip.login.card-hold-time-millis"),
                    xeroxDevice.getDeviceConfig("ext-device.fuji_xerox_aip.login.card-hold-time-millis", 5000));

            result.put(trimConfigKey("ext-device.fuji_xerox_aip.plugin.card-hold-time-millis"),
                    xeroxDevice.getDeviceConfig("ext-device.fuji_xerox_aip.plugin.card-hold-time-millis", 1000));
            result.put(trimConfigKey("ext-device.fuji_xerox_aip.plugin.card-poll-time-millis"),
                    xeroxDevice.getDeviceConfig("ext-device.fuji_xerox_aip.plugin.card-poll-time-millis", 100));

            // The map is the whole response body, written out as the application/json type
            // declared on this method; the model prepared by withDevice is not added to it.
            return Response.ok(result).build();
        });
    }

    /**
     * Strips at most one known prefix. For example,
     * ext-device.fuji_xerox_aip.login.in-progress-time-millis becomes
     * login.in-progress-time-millis and ext-device.dell.x becomes x. Any other key is returned
     * unchanged.
     */
    String trimConfigKey(String configKey) {
        if (configKey.startsWith("ext-device.fuji_xerox_aip.")) {
            return StringUtils.removeStart(configKey, "ext-device.fuji_xerox_aip.");
        } else if (configKey.startsWith("ext-device.dell.")) {
            return StringUtils.removeStart(configKey, "ext-device.dell.");
        }
        return configKey;
    }
}
