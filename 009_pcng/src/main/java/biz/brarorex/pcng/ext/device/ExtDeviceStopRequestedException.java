/*
 * Signals a requested stop of an external device; both constructors simply delegate to
 * ExtDeviceException.
 */
package biz.brarorex.pcng.ext.device;

public class ExtDeviceStopRequestedException extends ExtDeviceException {

	public ExtDeviceStopRequestedException(String message) {
		super(message);
	}

	public ExtDeviceStopRequestedException(String message, Throwable cause) {
		super(message, cause);
	}

}
