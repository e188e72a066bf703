/*
 * Shows the held-print-jobs screen. showAndStart builds the title, exit and optional back buttons,
 * a hidden "no waiting jobs" label and, when no home screen is required, a hidden device-functions
 * button; it then shows the window and fetches jobs. retrieveAndDisplayJobs asks the controller
 * for held jobs. An empty list reveals the hidden controls and schedules a RefreshJobsTask on
 * _jobTimer, which calls retrieveAndDisplayJobs again after 8 seconds, so polling repeats until
 * jobs appear. A non-empty list hides the controls, cancels any pending refresh and opens a
 * PrintReleaseJobsDialog.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.velralio.dsdk.panel.Component;
import jp.co.velralio.dsdk.panel.HorizontalAlignment;
import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.VerticalAlignment;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.log4j.Logger;

public class PrintReleaseDialog extends BaseDialog {

    private static final long serialVersionUID = 1L;

    static final Logger logger = Logger.getLogger(PrintReleaseDialog.class);

    /**
     * One timer serves every refresh. After dispose cancels it, schedule throws, and
     * displayNoJobsInfo catches and logs that.
     */
    private final Timer _jobTimer = new Timer();

    /**
     * This is the most recently scheduled refresh. It is cancelled once jobs are found, so a
     * pending retry does not run retrieval again.
     */
    private TimerTask _refreshTask = null;

    /**
     * Label area displaying the message that no jobs are waiting.
     */
    private LabelArea _description;

    private PanelButton _useDevice = null;

    public PrintReleaseDialog(Window parent) {
        super(parent);
    }

    public boolean showAndStart() {
        addTitleBar(ClientConfig.getString("PrintReleaseDialog.held-print-jobs"));

        PanelButton backButton = null;
        // When a home screen is required, a back button is added and the device-functions button
        // is never created.
        boolean homeScreenRequired = getController().isHomeScreenRequired();
        if (homeScreenRequired) {
            backButton = createBackButton();
        }
        addExitButton(backButton);
        addFooterBar();

        // The bottom row starts one button height below the vertical centre, and the label sits
        // one space plus one button height above it, so the label is exactly one button tall. For
        // example, with height 480, button height 60 and space 10, bottomButtonsY is 300, labelY
        // is 230 and the label height is 60.
        int bottomButtonsY = (getHeight() / 2) + getButtonHeight();
        int labelY = bottomButtonsY - getSpace() - getButtonHeight();

        String desc = ClientConfig.getString("PrintReleaseDialog.no-waiting-jobs");
        int labelAreaWidth = getWidth() - (2 * getBorderSpace());

        // The message is wrapped to the label width.
        String[] lines = splitTextForWidth(labelAreaWidth, desc);
        int labelAreaHeight = bottomButtonsY - labelY - getSpace();

        _description = newLabelArea(lines);
        _description.setHorizontalAlignment(HorizontalAlignment.CENTER);
        _description.setVerticalAlignment(VerticalAlignment.MIDDLE);
        _description.setBounds(getBorderSpace(), labelY, labelAreaWidth, labelAreaHeight);
        // The label starts hidden and only displayNoJobsInfo reveals it.
        _description.setVisible(false);
        add(_description);

        // The button is half the inner width less one gap. With width 800, border 20 and space 10
        // it is (800-40-10)/2 = 375 wide, centred at x = 212.
        int btnWidth = (getWidth() - (2 * getBorderSpace()) - getSpace()) / 2;
        if (!homeScreenRequired) {
            _useDevice = PrintReleaseDialog.newButton(ClientConfig.getString("SelectPrintOrCopyDialog.device-functions"));
            _useDevice.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    reportActivity("button: to-device");
                    getController().accessNativeDeviceFunctions();
                }
            });

            _useDevice.setBounds((getWidth() - btnWidth) / 2, bottomButtonsY, btnWidth, getButtonHeight());
            _useDevice.setVisible(false);
            add(_useDevice);
        }

        show();
        retrieveAndDisplayJobs();

        return true;
    }

    private PanelButton createBackButton() {
        PanelButton backButton = newButton(ClientConfig.getString("back"));
        backButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                getController().displayHome();
            }
        });
        return backButton;
    }

    /**
     * This runs from showAndStart and also from the timer thread through RefreshJobsTask. Any
     * throwable is turned into a controller restart instead of escaping.
     */
    protected void retrieveAndDisplayJobs() {
        try {
            logger.debug("Retrieve and display jobs");
            ServerConnection.UserDetails userDetails = ClientGlobal.getInstance().getLoggedInUserDetails();

            List jobs = getController().getHeldPrintJobs();
            if (logger.isDebugEnabled()) {
                logger.debug("Release station job count: " + jobs.size());
            }
            if (jobs.size() == 0) {
                displayNoJobsInfo();
            } else {
                _description.setVisible(false);
                _description.repaint();

                if (_useDevice != null) {
                    _useDevice.setVisible(false);
                    _useDevice.repaint();
                }

                // A local copy is taken before cancelling, because displayNoJobsInfo reassigns the
                // field.
                TimerTask t = _refreshTask;
                if (t != null) {
                    t.cancel();
                }

                String balanceText;
                if (userDetails == null) {
                    balanceText = null;
                } else {
                    // The balance is shown only to restricted users who can charge only their
                    // personal account. Any shared-charging option, or an unrestricted user,
                    // yields null, and the jobs dialog then shows no balance in its title.
                    if (userDetails.canChargePersonal && !userDetails.canChargeSharedFromList
                            && !userDetails.canChargeSharedWithCode && userDetails.restricted) {
                        logger.debug("Display balance on release screen");
                        balanceText = ClientConfig.getInstance().formatBalance(userDetails.balance);
                    } else {
                        balanceText = null;
                    }
                }

                // A new jobs dialog is built on every call. It receives this dialog so that its
                // own refresh can return here to the no-jobs state.
                PrintReleaseJobsDialog d = new PrintReleaseJobsDialog(this, jobs, balanceText);
                d.showAndStart();
            }
        } catch (Throwable e) {
            getController().restartDueToError("Error retrieving release station jobs: " + e.getMessage(), e);
        }
    }

    @Override
    public void dispose() {
        // This stops any pending refresh before the window is released.
        _jobTimer.cancel();
        super.dispose();
    }

    /**
     * PrintReleaseJobsDialog.refreshJobList also calls this when its list becomes empty. Each call
     * creates a new task and replaces _refreshTask.
     */
    protected void displayNoJobsInfo() {
        logger.debug("Display no jobs info");

        _refreshTask = new RefreshJobsTask(this);
        try {
            // This is a one-shot delay of 8000 ms, not a repeating schedule.
            _jobTimer.schedule(_refreshTask, 8000L);
        } catch (Exception e) {
            logger.debug("Cannot schedule refresh task. " + e.getMessage(), e);
        }

        _description.setVisible(true);
        _description.repaint();

        // The device button appears only if it was created and configuration enables device
        // functions.
        if (_useDevice != null && ClientConfig.getInstance().isShowingDeviceFunctions()) {
            _useDevice.setVisible(true);
            _useDevice.repaint();
        }
    }
}
