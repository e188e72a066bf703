/*
 * Maps a module's device pages to and from their URIs and serves the module's icons. The device id
 * is read from the path segment that follows the module's URI prefix. uriOfDevice builds the
 * reverse path, and the error redirect appends /login to it. No scripts or script variables are
 * added, and icons are read from the class path under the module's prefix.
 */
package com.papercut.device.web.resource;

import com.papercut.device.web.Module;
import com.papercut.device.web.config.DeviceWebInitializer;

import jakarta.servlet.http.HttpServletRequest;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Resources of a module's pages under {@code /device-web/<uri prefix>/<device id>/}.
 */
public class DefaultDeviceResources implements DeviceResources {

    private static final String ICON_RESOURCE_PATH_PREFIX = "/images/";

    protected final Module module;

    public DefaultDeviceResources(final Module module) {
        this.module = module;
    }

    @Override
    public long extractDeviceId(final HttpServletRequest request) {
        // Example with prefix "release": "/x/release/42/jobs" splits into "", "x", "release",
        // "42", "jobs". The prefix sits at index 2, so 42 is returned. The first match wins; a
        // non-numeric next segment, or no match at all, gives -1.
        String[] segments = request.getRequestURI().split("/");
        // The loop stops one short of the end, so a prefix in the last segment, with no id after
        // it, is skipped.
        for (int i = 0; i < segments.length - 1; i++) {
            if (module.uriPrefix().equals(segments[i])) {
                return NumberUtils.toLong(segments[i + 1], -1L);
            }
        }
        return -1L;
    }

    @Override
    public String uriOfDevice(final long deviceId) {
        return DeviceWebInitializer.URI_PREFIX + "/" + module.uriPrefix() + "/" + deviceId;
    }

    @Override
    public String uriOfDevice(final HttpServletRequest request) {
        // A request whose id cannot be read therefore yields a URI ending in /-1.
        return uriOfDevice(extractDeviceId(request));
    }

    @Override
    public String uriOfRedirectOnError(final HttpServletRequest request) {
        return uriOfDevice(request) + "/login";
    }

    @Override
    public List<String> getJavaScriptSources(final HttpServletRequest request) {
        return Collections.emptyList();
    }

    @Override
    public Map<String, Object> getJavaScriptVariables(final HttpServletRequest request) {
        return Collections.emptyMap();
    }

    /**
     * Serves {@code /images/<uri prefix>/<icon>} from the class path, or 404 if there is no such
     * image.
     */
    @Override
    public ResponseEntity<InputStreamResource> createAppIconResponse(final String iconFilename) {
        InputStream in = getClass().getResourceAsStream(
                ICON_RESOURCE_PATH_PREFIX + module.uriPrefix() + "/" + iconFilename);
        // getResourceAsStream returns null for a missing resource, and that case alone gets a 404.
        if (in == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok()
                .contentType(MediaType.IMAGE_PNG)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + iconFilename)
                .body(new InputStreamResource(in));
    }
}
