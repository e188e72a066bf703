/*
 * Shows the available scan actions as a grid of buttons, each with an email or folder icon and a
 * padded label, in one column on small panels and two otherwise. showAndStart builds the title,
 * footer, optional account header, action buttons, paging controls and back button in that order.
 * It then moves to the page holding the controller's current scan action. Buttons are created only
 * for one page; redrawPage reuses them and updates currentStartIndex, so each button's listener
 * maps its fixed slot to the action now shown. Pressing a button opens that action's details, and
 * back leads to account selection or the post-login screen.
 */
package biz.brarorex.ricohmfd.gui.scan;

import biz.brarorex.extdevice.client.scan.ScanAction;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.controller.Controller;
import biz.brarorex.ricohmfd.gui.AccountDetailsHeader;
import biz.brarorex.ricohmfd.gui.BaseDialog;
import biz.brarorex.ricohmfd.gui.PagedDialog;
import biz.brarorex.ricohmfd.gui.PanelButton;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.dsdk.panel.ImageIcon;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ScanActionSelectionDialog extends PagedDialog {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(ScanActionSelectionDialog.class);

	/**
	 * This is a private copy of the caller's list; its elements are cast to ScanAction wherever
	 * they are read.
	 */
	private final List scanActions = new ArrayList();
	private final int scanActionsPerPage;
	/**
	 * Field initializers run after super() and before the constructor body, so this value is ready
	 * when the per-page count is calculated.
	 */
	private final int numberOfColumns = getClientConfig().isDevicePanelSmall() ? 1 : 2;
	private final PanelButton[] scanActionButtons;
	private final ImageIcon folderImage;
	private final ImageIcon emailImage;
	/**
	 * Index of the first action on the page shown; the button listeners read it at press time.
	 */
	private int currentStartIndex;

	public ScanActionSelectionDialog(Window container, List scanActions) {
		super(container);
		this.scanActions.addAll(scanActions);
		scanActionsPerPage = calculateScanActionsPerPage();
		scanActionButtons = new PanelButton[scanActionsPerPage];
		folderImage = BaseDialog.loadIconFromFile("folder.bmp");
		emailImage = BaseDialog.loadIconFromFile("email.bmp");
	}

	public boolean showAndStart() {
		addTitleBar(ClientConfig.getString("ScanActionsDialog.title"));
		addFooterBar();
		AccountDetailsHeader.displayIfRequired(this, getController().getDeviceSession().copierTxnDetails);
		addScanActions();
		addPagingControlsIfRequired();
		addExitButtons();
		setPageToCurrentScanActionIfExists();
		show();
		return true;
	}

	/**
	 * PagedDialog calls this with an inclusive item range. For example, with 10 actions and 4 per
	 * page, page 2 starts at 8: slots 0 and 1 show actions 8 and 9, and slots 2 and 3 are hidden.
	 */
	protected void redrawPage(int page, int startItemIndex, int endItemIndex) {
		currentStartIndex = startItemIndex;

		for (int i = 0; i < scanActionButtons.length; i++) {
			PanelButton button = scanActionButtons[i];
			int scanActionIndex = startItemIndex + i;

			if (scanActionIndex <= endItemIndex && scanActionIndex < scanActions.size()) {
				button.setVisible(true);
				ScanAction scanAction = (ScanAction) scanActions.get(scanActionIndex);
				addScanActionToButton(button, scanAction);
			} else {
				logger.debug("Hiding out of bounds action button - scanActionIndex=" + scanActionIndex
						+ ", endItemIndex=" + endItemIndex + ", scanActions=" + scanActions.size());
				button.setVisible(false);
			}
		}
		repaint();
	}

	private void setPageToCurrentScanActionIfExists() {
		ScanAction currentScanAction = getController().getScannerController().getCurrentScanAction();
		// Without paging every action is already on page 0, so no jump is needed.
		if (currentScanAction == null || isPaginationRequired() == false)
			return;

		int pageNumberForCurrentScanAction = 0;

		for (int i = 0; i < scanActions.size(); i++) {
			ScanAction scanAction = (ScanAction) scanActions.get(i);
			if (StringUtils.equals(scanAction.id, currentScanAction.id)) {
				// Integer division gives the page: index 9 with 4 per page is page 2. If no id
				// matches, the page stays 0.
				pageNumberForCurrentScanAction = (i / scanActionsPerPage);
				break;
			}
		}

		if (pageNumberForCurrentScanAction != getCurrentPageNumber()) {
			displayPage(pageNumberForCurrentScanAction);
		}

	}

	private void addScanActionToButton(PanelButton button, ScanAction scanAction) {
		addScanActionImageToButton(button, scanAction);
		setButtonLabel(button, scanAction);
	}

	private int calculateScanActionsPerPage() {
		// The pitch includes the gap, and one gap is added to the height because the last row
		// needs no gap below it. With a top of 100, a bottom of 464, a button height of 60 and a
		// space of 10, this gives 374 / 70 = 5 rows, times 2 columns = 10 actions.
		int buttonHeight = BaseDialog.getButtonHeight() + BaseDialog.getSpace();
		int availableHeight = getMaximumY() - getMinimumY() + BaseDialog.getSpace();
		return (availableHeight / buttonHeight) * numberOfColumns;
	}

	private void addPagingControlsIfRequired() {
		if (isPaginationRequired() == false)
			return;

		setItemCount(scanActions.size());
		setItemsPerPage(scanActionsPerPage);
		addPagingControls(getMinimumY(), getMaximumY());
		displayPage(0);
	}

	private void addScanActions() {
		int borderSpace = BaseDialog.getBorderSpace();
		int buttonSpace = BaseDialog.getSpace();
		// With two columns the widths plus one gap fill the space exactly from borderSpace to
		// getMaximumX(); a single column ends one space short of it.
		int buttonWidth = (getMaximumX() - borderSpace - buttonSpace) / numberOfColumns;
		int buttonHeight = BaseDialog.getButtonHeight();

		int buttonIndexInRow = 0;
		int currentX = borderSpace;
		int currentY = getMinimumY();

		// Only the first page's worth of buttons is built, and redrawPage refills the same buttons
		// for later pages.
		for (int i = 0; i < Math.min(scanActions.size(), scanActionsPerPage); i++) {
			ScanAction scanAction = (ScanAction) scanActions.get(i);
			PanelButton scanActionButton = BaseDialog.newButton("");
			scanActionButton.setBounds(currentX, currentY, buttonWidth, buttonHeight);
			addScanActionToButton(scanActionButton, scanAction);
			addScanActionButtonListener(scanActionButton, i);
			add(scanActionButton);
			scanActionButtons[i] = scanActionButton;

			// handle row/column increment
			if (buttonIndexInRow == numberOfColumns - 1) {
				currentY += scanActionButton.getHeight() + buttonSpace;
				buttonIndexInRow = 0;
				currentX = borderSpace;
			} else {
				buttonIndexInRow++;
				currentX += buttonSpace + buttonWidth;
			}
		}
	}

	private void addScanActionButtonListener(PanelButton scanActionButton, final int buttonIndex) {
		scanActionButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				try {
					// The index is computed when the button is pressed, not when it was created,
					// so the same slot selects a different action on each page.
					int scanActionIndex = currentStartIndex + buttonIndex;
					reportActivity("button: scanAction-" + scanActionIndex);
					ScanAction scanAction = (ScanAction) scanActions.get(scanActionIndex);
					getController().getScannerController().displayScanDetails(scanAction.id, true);
				} catch (Throwable t) {
					// Any failure while opening the details hands the error to the controller's
					// restart path instead of leaving the dialog stuck.
					getController().restartDueToError("Error displaying scan details", t);
				}
			}
		});
	}

	private void addExitButtons() {
		PanelButton backButton = BaseDialog.newButton(ClientConfig.getString("back"));
		backButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reportActivity("button: back");
				Controller controller = getController();
				if (controller.isAccountSelectionRequiredForDeviceFunction()) {
					controller.accessDeviceFunctionViaAccountSelection();
				} else {
					controller.completeSessionAndDisplayPostLoginScreen();
				}
			}
		});
		addExitButton(backButton);
	}

	private void addScanActionImageToButton(PanelButton button, ScanAction scanAction) {
		ImageIcon actionImage = scanAction.isEmail() ? emailImage : folderImage;
		// The same padding is used for x and y, so the icon is vertically centred and inset from
		// the left by the same amount.
		int padding = (button.getHeight() - actionImage.getHeight()) / 2;
		actionImage.setX(padding);
		actionImage.setY(padding);
		button.setIcon(actionImage);
	}

	private void setButtonLabel(PanelButton button, ScanAction scanAction) {
		// pad the label to the width left over beside the icon
		String label = scanAction.label;
		if (StringUtils.isNotBlank(label)) {

			ImageIcon buttonImage = button.getIcon();
			int imageWidthIncludingPadding = buttonImage.getWidth() + (buttonImage.getX() * 2);
			// The label is right-padded to the character width of the space beside the icon and
			// its padding, minus 6 characters.
			int leftAlignCharWidth = calcWidthInChars(button.getWidth() - imageWidthIncludingPadding) - 6;

			button.setLabel(rightPad(label, leftAlignCharWidth));
		}
	}

	private int getMaximumY() {
		return getHeight() - 16;
	}

	private int getMinimumY() {
		return AccountDetailsHeader.getBelowHeaderY() + BaseDialog.getSpace();
	}

	private int getMaximumX() {
		int width = getWidth();
		// When paging is needed, the right margin reserves PAGING_CONTROL_WIDTH for the paging
		// controls instead of the normal border.
		int rhsBorder = (isPaginationRequired()) ? PAGING_CONTROL_WIDTH : BaseDialog.getBorderSpace();
		return width - rhsBorder;
	}

	private boolean isPaginationRequired() {
		// Paging starts only when the actions strictly exceed what fits on one page.
		return scanActions.size() > scanActionsPerPage;
	}
}
