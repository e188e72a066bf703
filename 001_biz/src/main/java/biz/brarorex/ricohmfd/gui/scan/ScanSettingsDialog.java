/*
 * Shows the current scan action's settings as radio button groups in two columns: original
 * settings on the left and output settings on the right. The scan action is fetched once from the
 * scanner controller at construction and shared by every handler. showAndStart builds the title
 * bar, exit buttons, footer, both columns and the start button, then shows the dialog. Editable
 * groups are recorded by setting key. Both the back and start buttons copy those selections into
 * the scan action before they open the details dialog or start the scan.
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
     * Field initializers run after super(window), so the BaseDialog sizes are available here. For
     * example, a width of 640 and a border space of 10 give a column width of (640 - 30) / 2 = 305
     * and a right column x of 10 + 305 + 10 = 325.
     */
    private final int LEFT_COLUMN_X = getBorderSpace();
    private final int COLUMN_WIDTH = (getWidth() - (3 * getBorderSpace())) / 2;
    private final int RIGHT_COLUMN_X = LEFT_COLUMN_X + COLUMN_WIDTH + getBorderSpace();
    private final int SETTINGS_Y = getTitleBarHeight() + getSpace();

    private final ScanAction scanAction;
    /**
     * Maps a setting key String to its RadioButtonGroup, and holds only the editable groups. It is
     * the sole source updateScanSettings reads from.
     */
    private final Map settingKeyToRadioGroupMap = new HashMap();

    public ScanSettingsDialog(final Window window) {
        super(window);

        scanAction = getController().getScannerController().getCurrentScanAction();
    }

    /**
     * Always returns true once the dialog is shown. The start button is added after both settings
     * columns.
     */
    public boolean showAndStart() {
        addTitleBar(ClientConfig.getString("ScanSettingsDialog.title"));
        addExitButtons();
        addFooterBar();
        addOriginalSettings();
        addOutputSettings();

        final StartScanButtonAction startScanButtonAction = new StartScanButtonAction();
        final StartScanButton startScanButton = new StartScanButton(this, startScanButtonAction);
        startScanButton.add();

        show();
        return true;
    }

    private void addOriginalSettings() {
        final String[] settingKeys = new String[] { "scan-duplex", "scan-orientation", "scan-paper-size" };
        addSettingsColumn(settingKeys, LEFT_COLUMN_X, COLUMN_WIDTH);
    }

    private void addOutputSettings() {
        final String[] settingKeys = new String[] { "scan-file-type", "scan-dpi", "scan-color-mode" };
        addSettingsColumn(settingKeys, RIGHT_COLUMN_X, COLUMN_WIDTH);
    }

    /**
     * Stacks one group per key down a column. Each group's height is read after it has been laid
     * out, and the next y is the previous y plus that height plus getSpace().
     */
    private void addSettingsColumn(final String[] settingKeys, final int xPos, final int width) {
        int currentY = SETTINGS_Y;
        for (int i = 0; i < settingKeys.length; i++) {
            final String settingKey = settingKeys[i];
            final ScanActionSetting scanSetting = scanAction.getScanSetting(settingKey);
            final RadioButtonGroup radioButtonGroup = createRadioButtonGroup(scanSetting);
            radioButtonGroup.layout(xPos, currentY, width);

            currentY += radioButtonGroup.getHeight() + getSpace();
        }
    }

    /**
     * Preselects the option the scan action currently has. Only editable groups are registered, so
     * read-only settings are never written back.
     */
    private RadioButtonGroup createRadioButtonGroup(final ScanActionSetting scanSetting) {
        final Map options = scanSetting.getDisplayableOptions();
        final RadioButtonGroup radioButtonGroup = new RadioButtonGroup(this, scanSetting.getLabel(), options, scanSetting.isEditable());
        radioButtonGroup.setSelectedOption(scanSetting.getSelectedOptionKey());

        if (radioButtonGroup.isEditable()) {
            settingKeyToRadioGroupMap.put(scanSetting.getKey(), radioButtonGroup);
        }

        return radioButtonGroup;
    }

    /**
     * Pushes each editable group's selection into the scan action. A blank selection is logged as
     * an error but is still passed to updateSelectedSettingOption.
     */
    private void updateScanSettings() {
        for (final Iterator it = settingKeyToRadioGroupMap.entrySet().iterator(); it.hasNext();) {
            final Map.Entry entry = (Map.Entry) it.next();
            final String settingKey = (String) entry.getKey();
            final RadioButtonGroup radioButtonGroup = (RadioButtonGroup) entry.getValue();

            final String selectedKey = radioButtonGroup.getSelectedKey();
            if (StringUtils.isBlank(selectedKey)) {
                logger.error(new StringBuffer().append("No selected option exists for setting ").append(settingKey).toString());
            }
            scanAction.updateSelectedSettingOption(settingKey, selectedKey);
        }
    }

    /**
     * The back button saves the selections before it opens ScanDetailsDialog, so returning keeps
     * the user's choices in the scan action. Other windows are closed when the details dialog
     * opens.
     */
    private void addExitButtons() {
        final PanelButton backButton = newButton(ClientConfig.getString("back"));
        backButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                reportActivity("button: back");

                updateScanSettings();

                final Controller controller = getController();
                controller.showAndStartDialogAndCloseOtherWindows(new ScanDetailsDialog(controller.getRootFrame()));
            }
        });

        addExitButton(backButton);
    }

    /**
     * Saves the selections first so startScan receives the scan action with the options the user
     * chose.
     */
    private class StartScanButtonAction implements ActionListener {
        public void actionPerformed(final ActionEvent actionEvent) {
            reportActivity("button: scanSettings.startScan");

            updateScanSettings();

            getController().getScannerController().startScan(scanAction);
        }
    }

}
