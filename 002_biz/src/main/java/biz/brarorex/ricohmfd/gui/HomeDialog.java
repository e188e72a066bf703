/*
 * Builds the home screen: one top line chosen by priority and a bottom row of one to three large
 * function buttons. The top line is the held-print-job summary when a release station is required,
 * else the one-time auto-release notice, else a welcome message. Button widths are always computed
 * for three slots and the row is centered, so fewer buttons leave wider margins rather than
 * growing. Each button reports activity and then hands control to the controller.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.dsdk.panel.ImageIcon;
import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

public class HomeDialog extends BaseDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed pixel height of every function button.
     */
    private final int FUNCTION_BUTTON_HEIGHT = 215;
    /**
     * Bottom margin for the button row, taken from the border space in the constructor.
     */
    private final int MIN_Y;

    public HomeDialog(Window window) {
        super(window);

        MIN_Y = getBorderSpace();
    }

    /**
     * Frame first, then the top line, then the buttons, then show; always returns true.
     */
    public boolean showAndStart() {
        addTitleBar("");
        addFooterBar();
        addExitButton();

        if (getController().isReleaseStationRequired()) {
            addPrintJobSummary();
        } else if (isAutoReleaseMessageRequired()) {
            String message = ClientConfig.getString("EnableMFPDialog.auto-release-jobs",
                    Integer.toString(getAutoReleasedJobCount()));
            addTopTextMessage(message);
            // Setting the shared flag makes the auto-release notice appear only once, here or on
            // the approval screen.
            ClientGlobal.getInstance().setAutoReleaseMessageDisplayed(true);
        } else {
            addTopTextMessage(ClientConfig.getString("HomeDialog.welcome"));
        }

        addFunctionButtons();

        show();
        return true;
    }

    private boolean isAutoReleaseMessageRequired() {
        // True only when jobs were auto-released and no screen has shown the notice yet.
        return getAutoReleasedJobCount() > 0 && !ClientGlobal.getInstance().isAutoReleaseMessageDisplayed();
    }

    private int getAutoReleasedJobCount() {
        return ClientGlobal.getInstance().getAutoReleasedJobs();
    }

    private void addPrintJobSummary() {
        int numberOfHeldJobs = getController().getHeldPrintJobs().size();
        Label pendingJobsLabel = addPendingJobsLabel(numberOfHeldJobs);
        // The label is sized to its own text width so it can be centered alone or beside the
        // button.
        int labelWidth = calcWidthInPixels(pendingJobsLabel.getText());

        int y = getTopTextY();
        int x;
        // With the print-all button, label, gap and button are centered as one group, e.g. width
        // 800, label 300, button 150, space 10 gives x = 170 and button x = 480.
        if (isPrintAllButtonRequired(numberOfHeldJobs)) {
            PanelButton printAllButton = createAndAddPrintAllButton();
            int buttonWidth = calculatePrintAllButtonWidth(printAllButton);
            x = getCenteredX(labelWidth + buttonWidth + BaseDialog.getSpace());
            int buttonHeight = BaseDialog.getButtonHeight();
            int buttonX = x + labelWidth + BaseDialog.getSpace();
            // The button is raised by a third of its height so it lines up with the 22-pixel label
            // row.
            int buttonY = y - (buttonHeight / 3);
            printAllButton.setBounds(buttonX, buttonY, buttonWidth, buttonHeight);
        } else {
            x = getCenteredX(labelWidth);
        }
        pendingJobsLabel.setBounds(x, y, labelWidth, 22);
    }

    private int getCenteredX(int componentWidth) {
        return (getWidth() - componentWidth) / 2;
    }

    /**
     * Clamps the padded label width to 125..200 pixels, e.g. 90 gives 125 and 250 gives 200.
     */
    private static int calculatePrintAllButtonWidth(PanelButton printAllButton) {
        // Minimum button width = 125 pixels, maximum = 200 pixels
        int maxWidth = 200;
        int minWidth = Math.max(125, printAllButton.getLabelPixelWidthIncludingPadding());
        return Math.min(maxWidth, minWidth);
    }

    private void addTopTextMessage(String message) {
        int width = getWidth();
        // The label spans the full width and the text is centered by padding to the width in
        // characters.
        Label label = BaseDialog.newLabel(BaseDialog.center(message, BaseDialog.calcWidthInChars(width)));
        label.setBounds(0, getTopTextY(), width, 22);
        add(label);
    }

    private void addFunctionButtons() {
        List buttons = createFunctionButtons();

        int maxButtons = 3;
        int buttonSpace = getSpace() * 2;
        int width = calcFunctionButtonWidth(maxButtons, buttonSpace);
        // The row sits one border space above the bottom edge.
        int y = getHeight() - FUNCTION_BUTTON_HEIGHT - MIN_Y;
        // E.g. width 800, border 20, space 10: gap 20, width (800 - 40 - 40) / 3 = 240, and two
        // buttons (500 pixels) start at x = 150.
        int x = calcFunctionButtonX(buttons.size(), buttonSpace, width);

        for (int i = 0; i < buttons.size(); i++) {
            HomeFunctionButton button = (HomeFunctionButton) buttons.get(i);
            button.add(x, y, width, FUNCTION_BUTTON_HEIGHT, this);
            // Each following button moves one width plus one gap to the right.
            x += width + buttonSpace;
        }
    }

    private int calcFunctionButtonX(int buttonCount, int buttonSpace, int buttonWidth) {
        int totalButtonWidth = buttonWidth * buttonCount;
        int totalButtonSpaceWidth = buttonSpace * (buttonCount - 1);
        return getCenteredX(totalButtonWidth + totalButtonSpaceWidth);
    }

    private int calcFunctionButtonWidth(int maxButtons, int buttonSpace) {
        int totalButtonSpace = buttonSpace * (maxButtons - 1);
        int totalBorderSpace = getBorderSpace() * 2;
        return (getWidth() - totalButtonSpace - totalBorderSpace) / maxButtons;
    }

    /**
     * Order is print release if required, device functions always, then scanning if available.
     */
    private List createFunctionButtons() {
        List panelButtons = new ArrayList();
        if (getController().isReleaseStationRequired()) {
            panelButtons.add(createPrintReleaseButton());
        }
        panelButtons.add(createDeviceFunctionsButton());
        if (getController().isIntegratedScanningAvailable()) {
            panelButtons.add(createIntegratedScanButton());
        }
        return panelButtons;
    }


    private int getTopTextY() {
        return getTitleBarHeight() + getBorderSpace();
    }

    private Label addPendingJobsLabel(int numberOfHeldPrintJobs) {
        // The count is passed as an Integer argument for the message format.
        String jobsText = ClientConfig.getString("HomeDialog.print-job-count", new Integer(numberOfHeldPrintJobs));
        Label label = BaseDialog.newLabel(jobsText);
        add(label);
        return label;
    }

    private PanelButton createAndAddPrintAllButton() {
        PanelButton button = BaseDialog.newPrimaryButton(ClientConfig.getString("PrintReleaseJobsDialog.print-all"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                getController().releaseAllJobs();
            }
        });
        add(button);
        return button;
    }

    private boolean isPrintAllButtonRequired(int numberOfHeldPrintJobs) {
        return getClientConfig().isReleaseAllAllowed() && (numberOfHeldPrintJobs > 0);
    }

    private HomeFunctionButton createPrintReleaseButton() {
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                reportActivity("button: to-print-release");
                getController().displayReleaseStation();
            }
        };
        return createButton("HomeDialog.print-release", "print-release.jpg", actionListener);
    }

    private HomeFunctionButton createDeviceFunctionsButton() {
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                reportActivity("button: to-device");
                getController().accessNativeDeviceFunctions();
            }
        };
        return createButton("SelectPrintOrCopyDialog.device-functions", "device-functions.jpg", actionListener);
    }

    private HomeFunctionButton createIntegratedScanButton() {
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                reportActivity("button: to-integrated-scanning");
                getController().getScannerController().accessIntegratedScanning();
            }
        };
        return createButton("HomeDialog.scan", "scan.jpg", actionListener);
    }

    private HomeFunctionButton createButton(String textKey, String imageLocation, ActionListener actionListener) {
        String buttonText = ClientConfig.getString(textKey);
        // Each button image is loaded by file name.
        ImageIcon buttonImage = loadIconFromFile(imageLocation);
        return new HomeFunctionButton(buttonText, buttonImage, actionListener);
    }

    private int calcWidthInPixels(String text) {
        // Converts the text's display width into pixels for layout.
        int displayWidth = getDisplayWidth(text);
        return BaseDialog.calcWidthInPixels(displayWidth);
    }

}
