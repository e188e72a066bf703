/*
 * Chooses the locale for a device web request. It takes the device id from the request through the
 * Toshiba resources, uses the manager's locale override for that device when one is set, and
 * otherwise asks the device API for the user's locale.
 */
package biz.brarorex.pcng.ext.device.toshiba.resource;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;
import biz.brarorex.pcng.ext.device.toshiba.controller.Toshiba;

import com.papercut.device.web.resource.DeviceLocaleResolver;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Toshiba
@Component
public class ToshibaLocaleResolver implements DeviceLocaleResolver {

    private final ToshibaDeviceManager manager;
    private final DeviceResources resources;
    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    public ToshibaLocaleResolver(
            final ToshibaDeviceManager manager,
            @Toshiba final DeviceResources resources,
            final ExtDeviceAPI extDeviceAPI) {
        this.manager = manager;
        this.resources = resources;
        this.extDeviceAPI = extDeviceAPI;
    }

    /**
     * Both lookups run in one transaction, so the override check and the fallback read see the
     * same transactional context.
     */
    @Transactional
    public Locale resolveLocale(final HttpServletRequest request) {
        final long deviceId = resources.extractDeviceId(request);
        // orElseGet defers the user-locale lookup, so it runs only when the device has no
        // override.
        return Optional.ofNullable(manager.getLocaleOverride(deviceId))
                .orElseGet(() -> extDeviceAPI.getUserLocale(deviceId));
    }

}
