/*
 * Serves Xerox-specific web resources for the device module: PNG app icons from the classpath, the
 * panel-helper script path, JavaScript variables that depend on the device and the error redirect
 * URI. Only the JavaScript variables need the conversational-auth manager, which it asks for the
 * per-device enhanced-click setting.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.resource;

import biz.brarorex.pcng.ext.device.xerox.Xerox;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;

import com.papercut.device.web.resource.DefaultDeviceResources;
import com.papercut.server.lang.ext.device.Device;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Xerox
@Component
public class XeroxDeviceResources extends DefaultDeviceResources {

    /**
     * The icon filename is appended directly to this classpath prefix.
     */
    private static final String ICON_RESOURCE_PATH_PREFIX = "/images/xerox/";
    private final XeroxConvAuthManager convAuthManager;

    @Autowired
    public XeroxDeviceResources(@Xerox com.papercut.device.web.Module module,
                                XeroxConvAuthManager convAuthManager) {

        super(module);
        this.convAuthManager = convAuthManager;
    }

    /**
     * The body streams the classpath resource as a PNG download under the requested filename.
     */
    @Override
    public ResponseEntity<InputStreamResource> createAppIconResponse(String iconFilename) {
        InputStreamResource body = new InputStreamResource(
                getClass().getResourceAsStream(ICON_RESOURCE_PATH_PREFIX + iconFilename));

        return ResponseEntity
                .ok()
                .contentType(MediaType.IMAGE_PNG)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + iconFilename)
                .body(body);
    }


    @Override
    public List<String> getJavaScriptSources(HttpServletRequest request) {
        // The script path embeds the module's URI prefix, so each module gets its own
        // panel-helper.js location.
        return Collections.singletonList("/device-web/js/" + module.uriPrefix() + "/panel-helper.js");
    }

    @Override
    public Map<String, Object> getJavaScriptVariables(HttpServletRequest request) {
        Map<String, Object> jsVars = new HashMap<>();
        // Any exception from extracting the device id or querying the manager is swallowed, which
        // leaves the map empty rather than failing page rendering.
        try {
            long deviceId = extractDeviceId(request);

            // The variable is added only for a valid device id. When the manager returns an empty
            // Optional, the key is still present with a null value.
            if(Device.isValidDeviceId(deviceId)) {
                jsVars.put("isEnhancedClickHandlingEnabled",
                        convAuthManager.isEnhancedClickHandlingEnabled(deviceId).orElse(null));
            }
        } catch (Exception ignored) {
        }

        return jsVars;
    }

    @Override
    public String uriOfRedirectOnError(HttpServletRequest request) {
        // Errors redirect to the device's logout-message page under the device URI.
        return uriOfDevice(request) + "/logout-message";
    }
}
