/*
 * Serves the Xerox panel's web resources: PNG app icons read from the classpath, one panel helper
 * script under the module's URI prefix, per-device JavaScript variables taken from
 * XeroxConvAuthManager, and an error redirect to the device's logout-message page. Device-id
 * extraction, the module and the device URI come from the inherited default resources.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.resource;

import biz.brarorex.pcng.ext.device.xerox.Xerox;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;

import com.papercut.device.web.resource.DefaultDeviceResources;
import com.papercut.server.lang.ext.device.Device;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Xerox
@Component
public class XeroxDeviceResources extends DefaultDeviceResources {
  private static final String ICON_RESOURCE_PATH_PREFIX = "/images/xerox/";

  private final XeroxConvAuthManager convAuthManager;

  @Autowired
  public XeroxDeviceResources(@Xerox final com.papercut.device.web.Module module,
      final XeroxConvAuthManager convAuthManager) {
    super(module);

    this.convAuthManager = convAuthManager;
  }

  @Override
  public ResponseEntity<InputStreamResource> createAppIconResponse(final String iconFilename) {
    // The icon name is appended to the images/xerox classpath prefix and echoed in the
    // Content-Disposition header. The content type is always PNG, whatever the file extension.
    InputStreamResource body = new InputStreamResource(
        getClass().getResourceAsStream(ICON_RESOURCE_PATH_PREFIX + iconFilename));
    return ResponseEntity.ok()
        .contentType(MediaType.IMAGE_PNG)
        .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + iconFilename)
        .body(body);
  }

  @Override
  public List<String> getJavaScriptSources(HttpServletRequest request) {
    return Collections.singletonList("/device-web/js/" + module.uriPrefix() + "/panel-helper.js");
  }

  @Override
  public Map<String, Object> getJavaScriptVariables(HttpServletRequest request) {
    // Any exception from device-id extraction or the manager lookup is swallowed, so the page
    // always gets a map, empty when the id is invalid or the lookup fails. An absent setting is
    // stored as a null value rather than left out.
    Map<String, Object> jsVars = new HashMap<>();
    try {
      long deviceId = extractDeviceId(request);
      if (Device.isValidDeviceId(deviceId)) {
        jsVars.put("isEnhancedClickHandlingEnabled", convAuthManager.isEnhancedClickHandlingEnabled(deviceId).orElse(null));
      }
    } catch (Exception ignore) {
    }
    return jsVars;
  }

  @Override
  public String uriOfRedirectOnError(HttpServletRequest request) {
    return uriOfDevice(request) + "/logout-message";
  }
}
