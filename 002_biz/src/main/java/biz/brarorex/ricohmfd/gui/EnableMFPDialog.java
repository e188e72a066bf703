/*
 * Builds and shows the approval screen that appears once a user may use the device, stacking
 * widgets top to bottom with a running y coordinate: an offline notice, the configured copier
 * text, user/account/balance rows, a pages row, shortcut buttons and an optional OK button.
 * showAndStart must get past its user check before the update and message methods are called,
 * because they rewrite labels it creates. Credit responses refresh the text, balance and page
 * count in place. The two zero-stop methods open a message dialog whose action asks the controller
 * to exit. When auto-switch is configured, a background thread returns to the initial screen after
 * a delay unless a panel-release request or dispose clears the shared volatile flag first.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.DeviceUtils;
import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.controller.Controller;
import biz.brarorex.ricohmfd.device.SystemEventAdapter;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import jp.co.velralio.dsdk.core.manager.SystemEventListener;
import jp.co.velralio.dsdk.core.manager.SystemEventManager;
import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EnableMFPDialog extends BaseDialog {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(EnableMFPDialog.class);

    /**
     * Its balance seeds the balance row, and a negative availableCredit makes every balance
     * display show the unrestricted text instead of a number.
     */
    private ServerConnection.DeviceTransactionDetails _txnDetails;
    /**
     * When true, an offline notice is added and the user, account and balance rows are skipped, so
     * the balance label is created but never added.
     */
    private boolean _offline;
    private boolean _scanToMeErrored;
    /**
     * Created by showAndStart and refilled by updateCopyStatusInfo.
     */
    private LabelArea _textLabel;
    private Label _balanceValueLabel;
    private Label _pagesLabel;
    private Label _pagesValueLabel;
    /**
     * Volatile because the panel-release callback and dispose write it from other threads while
     * the delayed-switch thread reads it.
     */
    private volatile boolean _allowSwitchToInitialScreen = true;

    public EnableMFPDialog(Window parent,
                           ServerConnection.DeviceTransactionDetails txnDetails,
                           boolean offline,
                           boolean scanToMeErrored) {
        super(parent, false);
        _txnDetails = txnDetails;
        _offline = offline;
        _scanToMeErrored = scanToMeErrored;
    }

    public EnableMFPDialog(Window parent,
                           ServerConnection.DeviceTransactionDetails txnDetails,
                           boolean offline) {
        // Same as the full constructor with no scan error line.
        this(parent, txnDetails, offline, false);
    }

    /**
     * Returns false without adding any component when no user details are known; otherwise lays
     * out and shows the dialog and returns true.
     */
    public boolean showAndStart() {
        ClientGlobal global = getClientGlobal();
        ClientConfig conf = ClientConfig.getInstance();

        String userName = global.getLoggedInUserName();
        ServerConnection.UserDetails userDetails = global.getLoggedInUserDetails();
        if (userDetails == null) {
            return false;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(
                    "User: " + userName
                            + " Account: " + global.getSelectedAccountDescription());
        }

        PanelButton backButton = null;
        // A back button exists only if the user has somewhere else to go; otherwise addExitButton
        // receives null.
        if (getController().isReleaseStationRequired()
                || userDetails.hasCopyAccountSelectChoices()
                || getController().isHomeScreenRequired()) {
            backButton = BaseDialog.newButton(ClientConfig.getString("back"));
            backButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    reportActivity("button: back");
                    getController().completeSessionAndDisplayPostLoginScreen();
                }
            });
        }

        addTitleBar(ClientConfig.getString("EnableMFPDialog.approved"));
        addFooterBar();
        addExitButton(backButton);

        int space = BaseDialog.getSpace();
        int borderSpace = BaseDialog.getBorderSpace();
        int width = getParent().getWidth();
        int labelWidth = width - (2 * borderSpace);
        // Layout starts half a border space below the title bar; every section below advances
        // currentY by its own height.
        int currentY = BaseDialog.getTitleBarHeight() + (int) (borderSpace * 0.5f);

        // offline
        if (_offline) {
            Label label = BaseDialog.newLabel(
                    ClientConfig.getString("offline"));
            label.setBounds(borderSpace, currentY, labelWidth,
                    22);
            label.setAttributeColor(BaseDialog.getErrorColor());
            this.add(label);
            // The compound assignment truncates the float sum back to int, e.g. space 10 advances
            // currentY by 22 + 5.0 = 27.
            currentY += 22 + (space * 0.5f);
        }

        // copier enabled text
        String labelMsg = conf.getCopierEnabledText();
        // The text is wrapped to the label width and the area gets 22 pixels per line, so three
        // lines take 66 pixels.
        String[] lines = BaseDialog.splitTextForWidth(
                labelWidth, labelMsg);
        _textLabel = BaseDialog.newLabelArea(lines);
        _textLabel.setBounds(borderSpace, currentY, labelWidth,
                22 * lines.length);
        this.add(_textLabel);
        currentY += _textLabel.getHeight() + space;

        // Names sit three border spaces in and values start at two fifths of the width, e.g. width
        // 800 puts values at x = 320, running to the right border.
        int indentX = borderSpace * 3;
        int valueIndentX = width * 2 / 5;
        _balanceValueLabel = BaseDialog.newLabel("");
        if (!_offline) {
            // user
            Label userLabel = BaseDialog.newLabel(ClientConfig.getString("EnableMFPDialog.user"));
            userLabel.setBounds(indentX, currentY, valueIndentX - indentX, 22);
            this.add(userLabel);
            // A blank full name shows only the login name; otherwise it shows "Full Name (login)".
            Label userValueLabel = BaseDialog.newLabel(StringUtils.isBlank(userDetails.fullName)
                    ? userName
                    : (userDetails.fullName + " (" + userName + ")"));
            userValueLabel.setBounds(valueIndentX, currentY, width - (valueIndentX + borderSpace),
                    22);
            this.add(userValueLabel);
            currentY += 22 + (space * 0.5f);

            // account
            Label accountLabel = BaseDialog.newLabel(ClientConfig.getString("EnableMFPDialog.account"));
            accountLabel.setBounds(indentX, currentY, valueIndentX - indentX, 22);
            this.add(accountLabel);
            Label accountValueLabel = BaseDialog.newLabel(global.getSelectedAccountDescription());
            accountValueLabel.setBounds(valueIndentX, currentY, width - (valueIndentX + borderSpace),
                    22);
            this.add(accountValueLabel);
            currentY += 22 + (space * 0.5f);

            // balance
            Label balanceLabel = BaseDialog.newLabel(ClientConfig.getString("EnableMFPDialog.balance"));
            balanceLabel.setBounds(indentX, currentY, valueIndentX - indentX, 22);
            this.add(balanceLabel);
            // The balance text is set before bounds because the label was created empty above.
            updateDisplayedBalance(_txnDetails.balance);
            _balanceValueLabel.setBounds(valueIndentX, currentY, width - (valueIndentX + borderSpace),
                    22);
            this.add(_balanceValueLabel);
            currentY += 22 + (space * 0.5f);
        }

        // Both page labels are created even on small panels so later setText calls always have a
        // target, but they are only added to the dialog on larger panels.
        _pagesLabel = BaseDialog.newLabel("");
        _pagesValueLabel = BaseDialog.newLabel("");
        if (!conf.isDevicePanelSmall()) {
            // pages
            _pagesLabel.setBounds(indentX, currentY, valueIndentX - indentX, 22);
            this.add(_pagesLabel);
            _pagesValueLabel.setBounds(valueIndentX, currentY, width - (valueIndentX + borderSpace),
                    22);
            this.add(_pagesValueLabel);
            currentY += 22 + space;

            if (_scanToMeErrored) {
                Label label = BaseDialog.newLabel(ClientConfig.getString("EnableMFPDialog.scantome-error"));
                label.setBounds(BaseDialog.getBorderSpace(), currentY, labelWidth, 22);
                label.setAttributeColor(BaseDialog.getErrorColor());
                this.add(label);
                currentY += 22 + (space * 0.5f);
            }
        }

        ClientGlobal clientGlobal = ClientGlobal.getInstance();
        int numberAutoReleasedJobs = clientGlobal.getAutoReleasedJobs();
        // The auto-release notice borrows the pages label and is shown once, since the global flag
        // set below stops the next dialog from repeating it; a later credit update overwrites it.
        if (numberAutoReleasedJobs > 0 && !clientGlobal.isAutoReleaseMessageDisplayed()) {
            String autoReleasedJobs = ClientConfig.getString("EnableMFPDialog.auto-release-jobs",
                    Integer.toString(numberAutoReleasedJobs));
            _pagesLabel.setText(autoReleasedJobs);
            clientGlobal.setAutoReleaseMessageDisplayed(true);
        }

        boolean button1Enabled = conf.isShortcutButton1Enabled();
        boolean button2Enabled = conf.isShortcutButton2Enabled();

        // The row is split into three equal slots with two gaps, e.g. width 800, border 20, space
        // 10 gives (800 - 40 - 20) / 3 = 246 pixels.
        final int buttonWidth = (width - (borderSpace*2) - (space*2)) / 3;
        int buttonHeight = BaseDialog.getButtonHeight();

        if (button1Enabled) {
            // A lone first shortcut is indented like the labels; with both shortcuts it takes the
            // leftmost slot.
            int xPos = button2Enabled ? borderSpace : indentX;

            PanelButton button = createShortcutButton(conf.getShortcutButton1Label(),
                    conf.getShortcutButton1Target());
            button.setBounds(xPos, currentY, buttonWidth, buttonHeight);
            this.add(button);
        }
        if (button2Enabled) {
            // The second shortcut takes the middle slot after the first, or the indented position
            // when it is alone.
            int xPos = button1Enabled ?
                    (borderSpace + buttonWidth + space) :
                        indentX;

            PanelButton button = createShortcutButton(conf.getShortcutButton2Label(),
                    conf.getShortcutButton2Target());
            button.setBounds(xPos, currentY, buttonWidth, buttonHeight);
            this.add(button);
        }

        // The OK button needs SDK version 10 or later, account confirmation on and at least one
        // tracked device function; it takes the rightmost slot.
        if (RicohUtils.isAtLeastSdkVersion10()
            && conf.isShowAccountConfirmation() && conf.isTrackingAtLeastOneDeviceFunction()) {
            PanelButton okButton = BaseDialog.newPrimaryButton(ClientConfig.getString("ok"));
            okButton.setBounds(width - buttonWidth - borderSpace, currentY, buttonWidth, buttonHeight);
            okButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Controller.getInstance().switchToInitialScreen();
                }
            });
            this.add(okButton);

            // A zero or negative delay disables the automatic switch, leaving only the OK button.
            if (conf.getAccountConfirmationAutoSwitchMillis() > 0) {
                logger.debug("Auto switch in: " + conf.getAccountConfirmationAutoSwitchMillis() + "ms");
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Registered only for the length of the sleep; a panel-release request
                        // clears the flag so the pending switch is cancelled.
                        SystemEventListener listener = new SystemEventAdapter() {
                            @Override
                            public boolean askPanelRelease() {
                                _allowSwitchToInitialScreen = false;
                                return true;
                            }
                        };
                        SystemEventManager.getInstance().addListener(listener);
                        try {
                            Thread.sleep(conf.getAccountConfirmationAutoSwitchMillis());

                            // The flag is checked after the sleep, so either a panel release or
                            // dispose during the delay stops the switch.
                            if (_allowSwitchToInitialScreen) {
                                Controller.getInstance().switchToInitialScreen();
                            }
                        } catch (InterruptedException ex) {
                            logger.debug("auto-switch interrupted");
                        } finally {
                            // Removing the listener in finally covers normal completion,
                            // interruption and any exception from the switch.
                            SystemEventManager.getInstance().removeListener(listener);
                        }
                    }
                    
                }, "delayed-switch-to-initial-screen").start();
            }

        }

        // Shown only after every component has been added.
        show();

        return true;
    }

    /**
     * Logs the shortcut at creation; on press it reports activity and asks the controller to bring
     * the target forward.
     */
    private PanelButton createShortcutButton(final String label, final String target) {
        logger.debug("Adding shortcut button: '" + label + "' (" + target + ")");
        PanelButton appButton = BaseDialog.newButton(label);
        appButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                try {
                    reportActivity("button: shortcut - '" + label + "' (" + target + ")");
                    getController().bringShortcutToForeground(target);
                } catch (Throwable e) {
                    logger.info("Unable to switch to shortcut '" + label + "' (" + target + "): " + e.getMessage());
                }
            }
        });
        return appButton;
    }

    /**
     * Update device panel display to reflect device credit and user status.
     *
     * @param creditResponse
     */
    public void updateCopyStatusInfo(DeviceUtils.CreditRemainingResponse creditResponse) {
        // Responses with zero or negative total pages leave the screen unchanged.
        if (creditResponse.getTotalPages() <= 0) {
            return;
        }

        ClientConfig config = ClientConfig.getInstance();
        // The copier text is replaced by the logout instruction and status text, separated by one
        // newline on small panels and two otherwise.
        removeTextFromLabelArea(_textLabel);
        splitAndAddTextToLabelArea(_textLabel,
                new StringBuffer()
                .append(ClientConfig.getString("EnableMFPDialog.logout-instruction"))
                .append(config.isDevicePanelSmall() ? "\n" : "\n\n")
                .append(ClientConfig.getString("EnableMFPDialog.status"))
                .toString());

        updateDisplayedBalance(creditResponse.getBalance());

        // This also replaces any auto-release notice that was borrowing the pages label.
        _pagesLabel.setText(ClientConfig.getString("EnableMFPDialog.pages"));
        _pagesValueLabel.setText(String.valueOf(creditResponse.getTotalPages()));
        repaint();
    }

    /**
     * Display out of credit message then exit to home.
     *
     * @param creditResponse
     */
    public void displayZeroStopOutOfCreditMsg(DeviceUtils.CreditRemainingResponse creditResponse) {
        // Acknowledging the message runs the listener, which asks the controller to exit.
        MessageDialog messageDialog =
                new MessageDialog(this, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        getController().userRequestedExit();
                    }
                });
        // The body puts the total page count into the terminated text, then a blank line and the
        // add-credit hint.
        messageDialog.showMessage(
                ClientConfig.getString("EnableMFPDialog.terminated-1"),
                new StringBuffer()
                .append(ClientConfig.getString(
                        "EnableMFPDialog.terminated-body",
                        String.valueOf(creditResponse.getTotalPages())))
                        .append("\n\n")
                        .append(ClientConfig.getString("EnableMFPDialog.add-credit"))
                        .toString());
    }

    /**
     * Display too many pages message then exit to home.
     */
    public void displayZeroStopTooManyPagesMsg() {
        MessageDialog messageDialog =
                new MessageDialog(this, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        getController().userRequestedExit();
                    }
                });
        // Uses the configured custom page-limit text as the body.
        messageDialog.showMessage(
                ClientConfig.getString("EnableMFPDialog.page-limit-reached-title"),
                ClientConfig.getInstance().getCustomSessionPageLimitText());
    }

    @Override
    public void dispose() {
        // Clearing the flag before disposing stops a pending delayed-switch thread from changing
        // screens after this dialog is gone.
        _allowSwitchToInitialScreen = false;
        super.dispose();
    }

    /**
     * A negative availableCredit in the transaction details shows "(unrestricted)" whatever
     * balance is passed; otherwise the balance is formatted by the client config.
     */
    private void updateDisplayedBalance(double balance) {
        _balanceValueLabel.setText(
                _txnDetails.availableCredit < 0
                    ? ("(" + ClientConfig.getString("EnableMFPDialog.unrestricted") + ")")
                    : ClientConfig.getInstance().formatBalance(balance));
    }
}
