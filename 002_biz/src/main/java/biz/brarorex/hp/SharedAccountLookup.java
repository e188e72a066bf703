/*
 * Looks up, on the server connection the session supplies, the shared account matching the typed
 * code for the logged-in user, and stores it in the given SharedAccountRef.
 */
package biz.brarorex.hp;

import biz.brarorex.extdevice.client.ServerConnection;

class SharedAccountLookup implements DeviceSession.ServerRunnable {

	private final SharedAccountRef sharedAccountRef;
	private final OkButtonListener listener;

	SharedAccountLookup (OkButtonListener listener, SharedAccountRef ref) {
		this.listener = listener;
		this.sharedAccountRef = ref;
	}
	
	/* (non-Javadoc)
	 * @see biz.brarorex.hp.DeviceSession.ServerRunnable#run(biz.brarorex.extdevice.client.ServerConnection)
	 */
	public void run(ServerConnection server) throws ServerConnection.ConnectionException {
		// Reads the code box when run, so the box must not be cleared before this runs;
		// OkButtonListener clears it only afterwards.
		sharedAccountRef.value = server.getSharedAccountByFullCode(
				listener.button.parent.deviceSession.getLoggedInUsername(), 
				listener.button.codeBox.getValue());
	}
}
