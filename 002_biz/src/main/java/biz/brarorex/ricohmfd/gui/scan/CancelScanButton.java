/*
 * Wraps a cancel button for the scan screens and wires one listener to both the on-screen button
 * and the dialog's hard stop key. That listener asks the scanner controller to cancel at most once
 * per instance, and only while the button is enabled, meaning visible. After construction, add()
 * must be called to place the button at the bottom-left of the dialog.
 */
package biz.brarorex.ricohmfd.gui.scan;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.gui.BaseDialog;
import biz.brarorex.ricohmfd.gui.PanelButton;
import biz.brarorex.ricohmfd.utils.AtomicBoolean;

import java.io.Serializable;

import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

public class CancelScanButton implements Serializable {

	private static final long serialVersionUID = 1L;

    private static final int WIDTH = 200;
	
	private final PanelButton panelButton;
	private final ActionListener actionListener;
	private final BaseDialog dialog;
	
	private boolean enabled = true;
	
	public CancelScanButton(final BaseDialog dialog) {
		panelButton = BaseDialog.newNegativeButton(ClientConfig.getString("cancel"));
		
		actionListener = new ActionListener() {
	        // This flag is set by the first accepted press and never reset, so any later press of
	        // the button or the stop key does nothing.
	        private final AtomicBoolean cancelButtonPressed = new AtomicBoolean(false);
	        
            public void actionPerformed(ActionEvent event) {
                // enabled belongs to the outer instance, so hiding the button with
                // setVisible(false) also makes stop-key presses ignored.
                if (enabled && cancelButtonPressed.compareAndSet(false, true)) {
                    dialog.reportActivity("button: scan-cancel");
                    dialog.getController().getScannerController().cancelScan();
                }
            }
        };
        
        dialog.addHardKeyStopListener(actionListener);
		panelButton.addActionListener(actionListener);
		this.dialog = dialog;
	}
	
	public void add() {
		int buttonHeight = BaseDialog.getButtonHeight();
		// The button sits above the bottom margin: for example, a height of 480 with a button
		// height of 60 and a space of 10 gives y = 480 - 16 - 60 - 10 = 394.
		int y = (dialog.getHeight() 
				- 16
				- buttonHeight - BaseDialog.getSpace());
		
		panelButton.setBounds(BaseDialog.getBorderSpace(), y, WIDTH, buttonHeight);
		dialog.add(panelButton);
		
		dialog.addHardKeyStopListener(actionListener);
	}

	public void setVisible(boolean visible) {
		// Enablement follows visibility so that a hidden cancel button can't be triggered through
		// the stop key.
		this.enabled = visible;
		panelButton.setVisible(visible);
	}

    public int getY() {
        return panelButton.getY();
    }

    public int getWidth() {
        return panelButton.getWidth();
    }
}
