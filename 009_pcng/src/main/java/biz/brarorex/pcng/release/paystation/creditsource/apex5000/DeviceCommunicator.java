package biz.brarorex.pcng.release.paystation.creditsource.apex5000;

import biz.brarorex.pcng.release.paystation.creditsource.apex5000.RequestMessage.RequestCommand;

import java.io.IOException;

/**
 * Defines the operations a class needs in order to handle low-level device
 * communication
 */
public interface DeviceCommunicator
{
	void connect() throws IOException;
	void disconnect();
	/**
	 * Callers check isConnected() afterwards rather than relying on the exception.
	 */
	void reconnect() throws Exception;
	ResponseMessage testConnection() throws Exception;
	
	ResponseMessage sendCommand(RequestCommand command) throws IOException;
	/**
	 * disconnect() passes false while flushing, yet still reads the returned status.
	 */
	ResponseMessage sendCommand(RequestCommand command, boolean waitForResponse) throws IOException;

	boolean isConnected();
	public boolean getAndUpdateAck();
	

}
