/*
 * Callback that a dialog implements to show a logout that is waiting to happen.
 */
package biz.brarorex.ricohmfd.gui.scan;

public interface LogoutPendingUIHandler {

	public void displayLogoutPending();

}
