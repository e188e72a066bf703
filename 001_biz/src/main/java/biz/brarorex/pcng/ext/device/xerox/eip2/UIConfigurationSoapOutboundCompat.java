package biz.brarorex.pcng.ext.device.xerox.eip2;

import com.papercut.server.lang.service.ServiceException;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The UI configuration client for devices set up with the current (non-legacy) configuration API.
 * It talks to the same XConfig-UI service, but lets the device configuration choose between HTTPS
 * (port 443) and plain HTTP (port 80); the legacy client always uses HTTPS.
 */
public class UIConfigurationSoapOutboundCompat extends UIConfigurationSoapOutbound {

  private static final String XCONFIG_UI_PATH = "/webservices/XConfig-UI/01";

  private final boolean useHTTPS;

  public UIConfigurationSoapOutboundCompat(String hostName, String userName, String password,
      String vendor, boolean useHTTPS) {
    super(hostName, userName, password, vendor);
    this.useHTTPS = useHTTPS;
  }

  @Override
  protected URL getTargetUrl() {
    if (useHTTPS) {
      return super.getTargetUrl();
    }
    try {
      return new URL("http", this._hostName, 80, XCONFIG_UI_PATH);
    } catch (MalformedURLException e) {
      throw new ServiceException(e.getMessage(), e);
    }
  }
}
