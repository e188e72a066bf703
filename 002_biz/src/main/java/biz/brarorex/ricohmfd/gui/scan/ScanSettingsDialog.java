/*
 * Builds the settings screen for the scanner controller's current scan action. The radio groups
 * sit in two columns: duplex, orientation and paper size on the left, and file type, dpi and
 * colour mode on the right. Only editable groups are recorded. Both Back and the Scan action first
 * copy every recorded selection back into the scan action through updateScanSettings. Back then
 * returns to ScanDetailsDialog, and Scan starts the scan with the updated action.
 */
package biz.brarorex.ricohmfd.gui.scan;

import biz.brarorex.extdevice.client.scan.ScanAction;
import biz.brarorex.extdevice.client.scan.ScanActionSetting;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.controller.Controller;
import biz.brarorex.ricohmfd.gui.BaseDialog;
import biz.brarorex.ricohmfd.gui.PanelButton;
import biz.brarorex.ricohmfd.gui.RadioButtonGroup;
import biz.brarorex.ricohmfd.gui.scan.details.ScanDetailsDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ScanSettingsDialog extends BaseDialog {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(ScanSettingsDialog.class);

    /**
     * Field initialisers run after super(window), so they use the dialog's metrics. For example, a
     * width of 800 with a border of 20 gives columns 370 wide, with the right column at x=410.
     */
    private final int LEFT_COLUMN_X = getBorderSpace();
    private final int COLUMN_WIDTH = (this.getWidth() - (3 * getBorderSpace())) / 2;
    private final int RIGHT_COLUMN_X = LEFT_COLUMN_X + COLUMN_WIDTH + getBorderSpace();
    private final int SETTINGS_Y = getTitleBarHeight() + getSpace();

    private final ScanAction scanAction;
    /**
     * Maps setting key to RadioButtonGroup, for editable settings only. Read-only settings are
     * never written back.
     */
    private final Map settingKeyToRadioGroupMap = new HashMap();

    public ScanSettingsDialog(Window window) {
        super(window);
        Controller controller = getController();
        scanAction = controller.getScannerController().getCurrentScanAction();
    }

    public boolean showAndStart() {
        addTitleBar(ClientConfig.getString("ScanSettingsDialog.title"));
        addExitButtons();
        addFooterBar();
        // These calls lay out both columns.
        addOriginalSettings();
        addOutputSettings();

        StartScanButtonAction startScanButtonAction = new StartScanButtonAction();
        StartScanButton startScanButton = new StartScanButton(this, startScanButtonAction);
        startScanButton.add();

        show();
        return true;
    }

    private void addOriginalSettings() {
        String[] settingKeys = new String[]{"scan-duplex", "scan-orientation", "scan-paper-size"};
        addSettingsColumn(settingKeys, LEFT_COLUMN_X, COLUMN_WIDTH);
    }

    private void addOutputSettings() {
        String[] settingKeys = new String[]{"scan-file-type", "scan-dpi", "scan-color-mode"};
        addSettingsColumn(settingKeys, RIGHT_COLUMN_X, COLUMN_WIDTH);
    }

    /**
     * Groups stack downward from just under the title bar. Each group starts at the previous
     * group's y, plus its height, plus the spacing.
     */
    private void addSettingsColumn(String[] settingKeys, int xPos, int width) {
        int currentY = SETTINGS_Y;
        for (int i = 0; i < settingKeys.length; i++) {
            final String settingKey = settingKeys[i];
            // Each key must resolve to a setting, because the result is used without a null check.
            ScanActionSetting scanSetting = scanAction.getScanSetting(settingKey);

            RadioButtonGroup radioButtonGroup = createRadioButtonGroup(scanSetting);
            radioButtonGroup.layout(xPos, currentY, width);

            currentY += radioButtonGroup.getHeight() + getSpace();
        }
    }

    private RadioButtonGroup createRadioButtonGroup(ScanActionSetting scanSetting) {
        Map options = scanSetting.getDisplayableOptions();
        RadioButtonGroup radioButtonGroup = new RadioButtonGroup(this, scanSetting.getLabel(), options, scanSetting.isEditable());
        // Preselecting the current option means an untouched group writes back the value it
        // already had.
        radioButtonGroup.setSelectedOption(scanSetting.getSelectedOptionKey());

        if (radioButtonGroup.isEditable()) {
            settingKeyToRadioGroupMap.put(scanSetting.getKey(), radioButtonGroup);
        }

        return radioButtonGroup;
    }

    /**
     * A blank selection is logged as an error but is still passed to updateSelectedSettingOption.
     */
    private void updateScanSettings() {
        Iterator it = settingKeyToRadioGroupMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String settingKey = (String) entry.getKey();
            RadioButtonGroup radioButtonGroup = (RadioButtonGroup) entry.getValue();
            String selectedKey = radioButtonGroup.getSelectedKey();
            if (StringUtils.isBlank(selectedKey)) {
                logger.error(new StringBuffer().append("No selected option exists for setting ").append(settingKey).toString());
            }
            scanAction.updateSelectedSettingOption(settingKey, selectedKey);
        }
    }

    private void addExitButtons() {
        PanelButton backButton = newButton(ClientConfig.getString("back"));
        backButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                reportActivity("button: back");
                // Selections are stored in the scan action before leaving, so they persist when
                // the user returns to the details screen.
                updateScanSettings();

                Controller controller = getController();
                controller.showAndStartDialogAndCloseOtherWindows(
                        new ScanDetailsDialog(controller.getRootFrame()));
            }
        });

        addExitButton(backButton);
    }

    /**
     * StartScanButton attaches this action both to the on-screen Scan button and to the device's
     * hard start key.
     */
    private class StartScanButtonAction implements ActionListener {
        public void actionPerformed(ActionEvent actionEvent) {
            reportActivity("button: scanSettings.startScan");
            updateScanSettings();
            Controller baseController = getController();
            baseController.getScannerController().startScan(scanAction);
        }
    }
}
