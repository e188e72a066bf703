/*
 * Builds and shows the screen where a user reviews a scan action's fields before scanning. The
 * constructor fixes the top content y below the header and takes the current scan action from the
 * scanner controller. showAndStart then adds the bars, the back button, the field stack, the
 * account header, the start button, and a centered settings summary with a settings button. The
 * start and settings buttons both copy edited field values into the shared scan action before
 * handing over, so edits reach the scan or the settings dialog; the back button does not.
 */
package biz.brarorex.ricohmfd.gui.scan.details;

import biz.brarorex.extdevice.client.scan.ScanAction;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.controller.Controller;
import biz.brarorex.ricohmfd.gui.AccountDetailsHeader;
import biz.brarorex.ricohmfd.gui.BaseDialog;
import biz.brarorex.ricohmfd.gui.PanelButton;
import biz.brarorex.ricohmfd.gui.scan.ScanSettingsDialog;
import biz.brarorex.ricohmfd.gui.scan.StartScanButton;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;

/**
 * Allows user to edit all pertinent details of scan and then start scanning.
 * The user can also change scan settings including things like resolution,
 * color mode etc.
 */
public class ScanDetailsDialog extends BaseDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Top y shared by the field stack and the settings summary column.
     */
    private final int MAX_Y;
    private final ScanAction scanAction;
    private final ScanActionFieldsComponent scanActionFieldsComponent;

    public ScanDetailsDialog(Window rootFrame) {
        super(rootFrame);

        // Put some additional bottom spacing if there is no account details
        int belowHeaderPadding = AccountDetailsHeader.isRequired() ? BaseDialog.getSpace() : BaseDialog.getBorderSpace();
        MAX_Y = AccountDetailsHeader.getBelowHeaderY() + belowHeaderPadding;
        scanAction = getController().getScannerController().getCurrentScanAction();
        scanActionFieldsComponent = new ScanActionFieldsComponent(this, scanAction);
    }

    public boolean showAndStart() {

        addTitleBar(scanAction.label);
        addFooterBar();

        addExitButtons();

        final int scanActionFieldsWidth = 470;
        scanActionFieldsComponent.layout(BaseDialog.getBorderSpace(), MAX_Y, scanActionFieldsWidth);

        AccountDetailsHeader.displayIfRequired(this, getController().getDeviceSession().copierTxnDetails);

        // The start button is added first because its x and width position the summary column.
        StartScanButton startScanButton = addStartScanButton();
        addSettingsSummary(startScanButton.getX(), startScanButton.getWidth());

        show();

        // Always reports success once the dialog is shown.
        return true;
    }

    private StartScanButton addStartScanButton() {
        StartScanAction startScanAction = new StartScanAction();
        StartScanButton startScanButton = new StartScanButton(this, startScanAction);
        startScanButton.add();
        return startScanButton;
    }

    private void addSettingsSummary(int minX, int maxWidth) {

        final int width = 140;
        // Centers the 140-wide column over the start button's span. A button at x 500 with width
        // 200 gives 500 + (200 - 140) / 2 = 530.
        int x = minX + ((maxWidth - 140) / 2);

        String[] settingsLines = getSettingsSummary();
        LabelArea settingsLabel = BaseDialog.newLabelArea(settingsLines);
        // The label gets one line of height per summary line, and the settings button sits one
        // space below it.
        int labelHeight = BaseDialog.LABEL_AREA_LINE_HEIGHT * settingsLines.length;
        settingsLabel.setBounds(x, MAX_Y, width, labelHeight);
        add(settingsLabel);

        int buttonY = MAX_Y + labelHeight + BaseDialog.getSpace();
        addSettingsButton(x, buttonY, width);
    }

    private void addSettingsButton(int x, int y, int width) {

        PanelButton settingsButton = BaseDialog.newButton(ClientConfig.getString("ScanDetailsDialog.settings"));
        settingsButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                ScanDetailsDialog.this.reportActivity("button: scanSettings");

                // Saves the edits into the scan action first, so they carry over into the settings
                // flow.
                scanActionFieldsComponent.updateScanActionWithUIValues();

                ScanSettingsDialog scanSettingsDialog = new ScanSettingsDialog(ScanDetailsDialog.this.getController().getRootFrame());
                getController().showAndStartDialogAndCloseOtherWindows(scanSettingsDialog);
            }
        });

        settingsButton.setBounds(x, y, width, BaseDialog.getButtonHeight());
        add(settingsButton);
    }

    private String[] getSettingsSummary() {
        List summaryList = new ArrayList();
        // Groups related settings on one line; each line is built by concatenation and kept only
        // if it is not blank.
        addSettingToSummaryList(summaryList, scanAction.getColorMode() + " " + scanAction.getFileType());
        addSettingToSummaryList(summaryList, scanAction.getDuplexMode());
        addSettingToSummaryList(summaryList, scanAction.getPaperSize() + " " + scanAction.getPageOrientation());
        addSettingToSummaryList(summaryList, ClientConfig.getString("ScanDetailsDialog.dpi", scanAction.getDpi()));

        // When the passed array is smaller than the list, toArray allocates a new one of the
        // list's exact size, so the result holds every line that was kept.
        return (String[]) summaryList.toArray(new String[summaryList.size() - 1]);
    }

    private void addSettingToSummaryList(List summaryList, String settingLabel) {
        // Drops null, empty and whitespace-only lines so the summary shows no blank rows.
        if (StringUtils.isNotBlank(settingLabel))
            summaryList.add(settingLabel);
    }

    private void addExitButtons() {

        PanelButton backButton = BaseDialog.newButton(ClientConfig.getString("back"));
        backButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                ScanDetailsDialog.this.reportActivity("button: back");

                Controller controller = ScanDetailsDialog.this.getController();
                // Goes back to the scan action list if the action was picked from it, otherwise to
                // account selection if that is required, otherwise ends the session and shows the
                // post-login screen; field edits are not saved on this path.
                if (controller.getScannerController().isCurrentScanActionSelectedFromList()) {
                    ScanDetailsDialog.this.getController().getScannerController().displayScanActions();
                }
                else if (controller.isAccountSelectionRequiredForDeviceFunction()) {
                    controller.accessDeviceFunctionViaAccountSelection();
                }
                else {
                    controller.completeSessionAndDisplayPostLoginScreen();
                }
            }
        });

        addExitButton(backButton);
    }

    private class StartScanAction implements ActionListener {

        public void actionPerformed(ActionEvent actionEvent) {
            ScanDetailsDialog.this.reportActivity("button: scanDetails.startScan");

            // Copies the edited values into scanAction before it is passed to startScan.
            scanActionFieldsComponent.updateScanActionWithUIValues();

            ScanDetailsDialog.this.getController().getScannerController().startScan(scanAction);
        }
    }

}
