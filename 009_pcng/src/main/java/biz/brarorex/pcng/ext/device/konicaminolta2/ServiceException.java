/*
 * Checked exception with a log message and an optional user-facing message; getUserMessage returns
 * null when only the one-argument constructor was used.
 */
package biz.brarorex.pcng.ext.device.konicaminolta2;

public class ServiceException extends java.lang.Exception {
	
	public String _userMessage;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, String userMessage) {
		super(message);
		_userMessage = userMessage;
	}
	
	public String getUserMessage() {
		return _userMessage;
	}
	
}
