/*
 * Progress screen for a scan job. Callers move it through its states with the display methods:
 * scanning, page counts, file creation, sending, then completion or cancelling. Each method shows
 * or hides labels and buttons, sets the status text, restacks the visible labels centred from a
 * fixed top offset, and repaints. As a LogoutPendingUIHandler, it can also show a logout notice
 * above the status.
 */
package biz.brarorex.ricohmfd.gui.scan;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.controller.Controller;
import biz.brarorex.ricohmfd.gui.BaseDialog;

import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.Window;

public class ScanProgressDialog extends BaseDialog implements LogoutPendingUIHandler {

	private static final long serialVersionUID = 1L;
	private static final int SEND_COMPLETE_DISPLAY_WAIT_MS = 2 * 1000;
	/**
	 * Top of the label stack: below the title bar plus three border spaces.
	 */
	private final int LABEL_Y_POS = BaseDialog.getTitleBarHeight() + (3 * BaseDialog.getBorderSpace());
	
	private final CancelScanButton cancelScanButton;
    private final Label statusLabel;
	private final Label pageCountLabel;
	private final Label logoutPending;
	
	public ScanProgressDialog(Window container) {
		super(container);
		this.cancelScanButton = new CancelScanButton(this);
        this.statusLabel = BaseDialog.newLabel("");
        this.pageCountLabel = BaseDialog.newLabel("");
        this.logoutPending = BaseDialog.newLabel(ClientConfig.getString("ScanProgressDialog.logout-pending"));
	}

	public boolean showAndStart() {
        addTitleBar("");
        addExitButton();
        // The exit button is created but hidden, and is shown only once sending or cancelling
        // begins.
        hideExitButton();
        addCancelButton();
        
        pageCountLabel.setVisible(false);
        add(statusLabel);
		add(pageCountLabel);
		// Shows the logout notice straight away if a logout was already pending when the dialog
		// opened.
		logoutPending.setVisible(Controller.getInstance().isLogoutPending());
		add(logoutPending);
        
		addFooterBar();
		updateLabelPositions();
		show();
		
		return true;
	}

	private void addCancelButton() {
		// The cancel button starts hidden, and is therefore also ignored, until
		// displayStartScanning or a page count makes it visible.
		cancelScanButton.setVisible(false);
		cancelScanButton.add();
	}
	
	public void displayStartScanning() {
		cancelScanButton.setVisible(true);
		statusLabel.setText(getScanningText());
		updateLabelPositions();
		repaint();
	}

	public void displayScanPagesCount(int totalCompleted) {
		pageCountLabel.setText(ClientConfig.getString("ScanProgressDialog.pages-completed")
				+ " " + totalCompleted);
		pageCountLabel.setVisible(true);
		statusLabel.setText(getScanningText());
		cancelScanButton.setVisible(true);
		
		updateLabelPositions();
		repaint();
	}

	public void displayFileCreationStarted() {
		statusLabel.setText(ClientConfig.getString("ScanProgressDialog.file-creation-started"));
		pageCountLabel.setVisible(false);
		
		updateLabelPositions();
		repaint();
	}

	public void displayUploadInProgress() {
		pageCountLabel.setVisible(false);
		showExitButton();
		cancelScanButton.setVisible(false);
		statusLabel.setText(ClientConfig.getString("ScanProgressDialog.sending"));
		
		updateLabelPositions();
		repaint();
	}

	public void displayUploadComplete() {
		cancelScanButton.setVisible(false);
		statusLabel.setText(ClientConfig.getString("ScanProgressDialog.send-complete"));
		updateLabelPositions();
		repaint();
		// Blocks the calling thread for two seconds so the completion message stays on screen
		// before the caller moves on.
		sleep(SEND_COMPLETE_DISPLAY_WAIT_MS);
	}
	
	public void displayCancelInProgress() {
		pageCountLabel.setVisible(false);
		showExitButton();
		cancelScanButton.setVisible(false);
		statusLabel.setText(ClientConfig.getString("ScanProgressDialog.cancelling"));
		
		updateLabelPositions();
		repaint();
	}
	
	public void displayLogoutPending() {
		logoutPending.setVisible(true);
		updateLabelPositions();
		repaint();
	}

	private String getScanningText() {
		return ClientConfig.getString("ScanProgressDialog.scanning");
	}

	/**
	 * Only visible labels are placed, from top to bottom: with top Y, the logout notice goes at Y,
	 * the status at Y+44 and the page count at Y+66. Without the notice, the status goes at Y and
	 * the page count at Y+22.
	 */
	private void updateLabelPositions() {
		int currentY = LABEL_Y_POS;
		
		if (logoutPending.isVisible()) {
			setLabelPosition(logoutPending, currentY);
			currentY += 44;
		}
		
		if (statusLabel.isVisible()) {
			setLabelPosition(statusLabel, currentY);
			currentY += 22;	
		}
		
		if (pageCountLabel.isVisible()) {
			setLabelPosition(pageCountLabel, currentY);
		}
	}

	private void setLabelPosition(Label label, int yPos) {
		int displayWidth = BaseDialog.getDisplayWidth(label.getText());
		// Centres the label horizontally by converting its display width to pixels and halving the
		// leftover dialog width.
		int xPos = (getWidth() - BaseDialog.calcWidthInPixels(displayWidth)) / 2;
		label.setBounds(xPos, yPos, displayWidth, 22);
	}
}
