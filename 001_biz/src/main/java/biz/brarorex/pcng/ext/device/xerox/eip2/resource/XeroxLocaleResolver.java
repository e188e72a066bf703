/*
 * Resolves the panel locale for a Xerox device request. It pulls the device id out of the request
 * using the Xerox DeviceResources, then returns that device's locale override from
 * XeroxConvAuthManager.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.resource;

import biz.brarorex.pcng.ext.device.xerox.Xerox;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;

import com.papercut.device.web.resource.DeviceLocaleResolver;
import com.papercut.device.web.resource.DeviceResources;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Xerox
@Component
public class XeroxLocaleResolver implements DeviceLocaleResolver {
  private final XeroxConvAuthManager manager;
  private final DeviceResources resources;

  @Autowired
  public XeroxLocaleResolver(final XeroxConvAuthManager manager, @Xerox final DeviceResources resources) {
    this.manager = manager;
    this.resources = resources;
  }

  @Override
  @Nullable
  public Locale resolveLocale(final HttpServletRequest request) {
    // The manager's result is passed through unchanged and may be null, as the annotation allows.
    long deviceId = resources.extractDeviceId(request);
    return manager.getLocaleOverride(deviceId);
  }
}
