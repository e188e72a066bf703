package com.papercut.device.web.resource;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ResponseEntity;

/**
 * The addresses and page resources of one module's device pages.
 */
public interface DeviceResources {

    /**
     * The device id in the path of a request to the module's pages, or -1 if there is none.
     */
    long extractDeviceId(HttpServletRequest request);

    /**
     * The server-relative URI of a device's pages, e.g. {@code /device-web/toshiba/1234}.
     */
    String uriOfDevice(long deviceId);

    /**
     * The server-relative URI of the pages of the device the request is for.
     */
    String uriOfDevice(HttpServletRequest request);

    /**
     * Where the device's browser is sent when a request is refused.
     */
    String uriOfRedirectOnError(HttpServletRequest request);

    /**
     * Extra scripts the pages load.
     */
    List<String> getJavaScriptSources(HttpServletRequest request);

    /**
     * Variables handed to the pages' scripts.
     */
    Map<String, Object> getJavaScriptVariables(HttpServletRequest request);

    /**
     * A response serving an application icon image.
     */
    ResponseEntity<InputStreamResource> createAppIconResponse(String iconFilename);
}
