/*
 * Resolves the display locale for a device-web request. It takes the device id from the request
 * through the Xerox DeviceResources and returns XeroxConvAuthManager's locale override for that
 * device.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.resource;

import biz.brarorex.pcng.ext.device.xerox.Xerox;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;

import com.papercut.device.web.resource.DeviceLocaleResolver;
import com.papercut.device.web.resource.DeviceResources;

import java.util.Locale;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Xerox
@Component
public class XeroxLocaleResolver implements DeviceLocaleResolver {

        private final XeroxConvAuthManager manager;
        private final DeviceResources resources;

        @Autowired
        public XeroxLocaleResolver(XeroxConvAuthManager manager, @Xerox DeviceResources resources) {
                this.manager = manager;
                this.resources = resources;
        }

        @Nullable
        @Override
        public Locale resolveLocale(HttpServletRequest request) {
                long deviceId = resources.extractDeviceId(request);
                return manager.getLocaleOverride(deviceId);
        }
}
