/*
 * Mutable holder through which the lookup callback hands its account result back to the OK press
 * handler.
 */
package biz.brarorex.hp;

import biz.brarorex.extdevice.client.ServerConnection;

class SharedAccountRef {
	
	ServerConnection.SharedAccount value;
	
	private final OkButtonListener listener;

	SharedAccountRef(OkButtonListener listener) {
		this.listener = listener;
	}
}
