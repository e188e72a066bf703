/*
 * Message dialog for scan outcomes that closes itself after ten seconds. It makes sure its
 * listener runs no more than once, whether the base dialog triggers it or dispose does.
 */
package biz.brarorex.ricohmfd.gui.scan;

import biz.brarorex.ricohmfd.gui.MessageDialog;
import biz.brarorex.ricohmfd.utils.AtomicBoolean;

import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionListener;

public class ScanMessageDialog extends MessageDialog {

	private static final long serialVersionUID = 1L;
	
	private static final int MESSAGE_TIMEOUT_MS = 10 * 1000;

	private final AtomicBoolean listenerInvoked = new AtomicBoolean(false);
	
	public ScanMessageDialog(Window container) {
		this(container, null);
	}
	
	public ScanMessageDialog(Window container, ActionListener actionListener) {
		super(container, actionListener, true, MESSAGE_TIMEOUT_MS);
	}

	public void dispose() {
		super.dispose();
		// Disposing also notifies the listener, so closing without a button press still reports
		// back; the flag suppresses a second call.
		invokeListener(this);
	}
	
	/**
	 * {@inheritDoc}<br/>
	 * Overriden to ensure that listener is only invoked once.
	 */
	protected void invokeListener(Object source) {
		// ensure listener only invoked once
		if (listenerInvoked.compareAndSet(false, true)) {
			super.invokeListener(source);
		}
	}
}
