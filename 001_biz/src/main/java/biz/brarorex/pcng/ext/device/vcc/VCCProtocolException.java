/*
 * Carries a message and an optional cause for bad frames, unknown status codes and refused
 * terminal responses raised by the protocol code.
 */
package biz.brarorex.pcng.ext.device.vcc;

import com.papercut.server.lang.ext.device.ExtDeviceException;

public class VCCProtocolException extends ExtDeviceException {

	public VCCProtocolException(String message) {
		super(message);
	}

	public VCCProtocolException(String message, Throwable cause) {
		super(message, cause);
	}
}
