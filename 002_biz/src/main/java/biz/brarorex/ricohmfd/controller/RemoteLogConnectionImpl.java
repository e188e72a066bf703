/*
 * Gives the remote-log uploader a socket, an availability check and the device id, each taken from
 * the controller's shared server connection, which is looked up again on every call. Each method
 * handles a missing connection by returning null or false rather than throwing.
 */
package biz.brarorex.ricohmfd.controller;

import biz.brarorex.extdevice.client.ServerConnection;

import biz.brarorex.ricohmfd.remotelog.upload.RemoteLogConnection;

import java.io.IOException;
import java.net.Socket;

public class RemoteLogConnectionImpl implements RemoteLogConnection {

	@Override
	public Socket createSocket() throws IOException {
		// Stays null when the controller has no connection yet, so callers must check the result.
		Socket socket = null;

		ServerConnection con = Controller.getInstance().getConnection();
		if (con != null) {
			socket = con.getRestConnectionClient().createSocket();
		}

		return socket;
	}

	@Override
	public boolean isConnectionAvailable() {
		Controller controller = Controller.getInstance();
		// Having a connection object is not enough: offline mode also counts as unavailable.
		return controller.getConnection() != null && !controller.isOffline();
	}

	@Override
	public String getDeviceId() {
		ServerConnection con = Controller.getInstance().getConnection();
		return con != null ? con.getDeviceId() : null;
	}

}
