/*
 * Base for events received from the device: URL parameters and a version are fixed at
 * construction, and the device IP is set afterwards.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.Map;

public class SerioEvent {

    private final Map<String, String> _urlParams;
    private final String _version;
    private String _deviceIP;

    public SerioEvent(Map<String, String> urlParams, String version) {
        this._version = version;
        // The map is stored as passed, not copied, so later changes to it show through getParam.
        this._urlParams = urlParams;
        // Stays null until setDeviceIP is called.
        this._deviceIP = null;
    }

    public String getParam(String key) {
        return _urlParams.get(key);
    }

    public void setDeviceIP(String deviceIP) {
        this._deviceIP = deviceIP;
    }

    public String getVersion() {
        return _version;
    }

    public String getDeviceIP() {
        return _deviceIP;
    }
}
