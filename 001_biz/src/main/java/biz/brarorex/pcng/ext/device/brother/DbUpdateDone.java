/*
 * Holds the error code returned for a database update; it is fixed when the event is built.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.Map;

public class DbUpdateDone extends SerioEvent {

    private final int _errorCode;

    public DbUpdateDone(Map<String, String> params, String version, int errorCode) {
        super(params, version);
        this._errorCode = errorCode;
    }

    public int getErrorCode() {
        return _errorCode;
    }
}
