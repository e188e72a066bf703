/*
 * Holds the error code reported for a lock event; it is fixed when the event is built.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.Map;

public class EventLockDone extends SerioEvent {

    private final int _errorCode;

    public EventLockDone(Map<String, String> params, String version, int errorCode) {
        super(params, version);
        this._errorCode = errorCode;
    }

    public int getErrorCode() {
        return _errorCode;
    }
}
