package biz.brarorex.pcng.ext.device.brother;

import java.util.Map;

/**
 * This is the generic Serio Event class. Extend this class to provide Serio
 * Events for specific operations. It holds the URL parameters received with
 * the event, the protocol version and optionally the device IP address.
 * Arbitrary parameters are accessed via getParam(), which returns null if the
 * parameter has not been received.
 * 
 */
public class SerioEvent {
  private String _version;

  private Map<String, String> _urlParams;

  private String _deviceIP;

  /**
   * The map must not be null, because getParam() reads from it directly.
   */
  public SerioEvent(Map<String, String> urlParams, String version) {
    _version = version;
    _urlParams = urlParams;
    _deviceIP = null;
  }

  public String getParam(String key) {
    return _urlParams.get(key);
  }

  public void setDeviceIP(String deviceIP) {
    _deviceIP = deviceIP;
  }

  public String getVersion() {
    return _version;
  }

  /**
   * Stays null until setDeviceIP() is called; the servlet only sets it for a non-blank remote
   * address.
   */
  public String getDeviceIP() {
    return _deviceIP;
  }
}
