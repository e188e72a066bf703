/*
 * Holds the result of a database read from the device: an error code and the key/value pairs read,
 * looked up by key.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.HashMap;
import java.util.Map;

public class DbReadDone extends SerioEvent {

    private int _errorCode;

    private final Map<String, String> _oidValues;

    public DbReadDone(Map<String, String> params, String version) {
        super(params, version);
        // Starts at 1, so an event whose error code is never set reports failure.
        _errorCode = 1; // default to fail
        _oidValues = new HashMap<String, String>();
    }

    public void setErrorCode(int errorCode) {
        this._errorCode = errorCode;
    }

    public void addKeyValue(String key, String value) {
        // A repeated key replaces the earlier value; getValue returns null for keys never added.
        this._oidValues.put(key, value);
    }

    public String getValue(String key) {
        return this._oidValues.get(key);
    }

    public int getErrorCode() {
        return _errorCode;
    }

}
