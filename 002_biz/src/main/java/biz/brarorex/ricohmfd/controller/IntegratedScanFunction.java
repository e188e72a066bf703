/*
 * Scan-only DeviceFunction that drives an integrated scanner through ScannerController and
 * RicohDevice. beginSession starts device monitoring and shows the scan actions. completeSession
 * waits for any running job before it ends monitoring and leaves the scanner session. Zero-stop
 * messages go to the ScannerController, balance updates are ignored, a one-page overrun is always
 * allowed, and tracking depends on the scanner setting in the client configuration.
 */
package biz.brarorex.ricohmfd.controller;

import biz.brarorex.extdevice.client.DeviceUtils;
import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.controller.scan.ScannerController;
import biz.brarorex.ricohmfd.device.RicohDevice;
import biz.brarorex.ricohmfd.gui.scan.LogoutPendingUIHandler;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import jp.co.velralio.dsdk.panel.Dialog;

import org.apache.log4j.Logger;

public class IntegratedScanFunction implements DeviceFunction {

    private static final Logger logger = Logger.getLogger(IntegratedScanFunction.class);

    private final ScannerController scannerController;
    private final RicohDevice device;
    /**
     * Poll interval used while completeSession waits for scan jobs to finish.
     */
    private static final int JOB_PROGRESS_RECHECK_WAIT_MS = 1000;

    public IntegratedScanFunction(ScannerController scannerController, RicohDevice device) {
        this.scannerController = scannerController;
        this.device = device;
    }

    public boolean canCopy() {
        return false;
    }

    public boolean canFax() {
        return false;
    }

    public boolean canScan() {
        return true;
    }

    public void beginSession(UserDeviceSession userDeviceSession) {

        device.beginDeviceMonitoring();
        scannerController.displayScanActions();
    }

    public ServerConnection.JobDetails completeSession() {

        // Tells the user a logout is pending before the possibly long wait below.
        displayLogoutPendingIfRequired();

        // Ensure all the jobs have gone
        while(scannerController.isJobInProgress()) {
            // Job still in progress...
            try {
                logger.debug("Waiting for job to complete.");
                // An interrupt is swallowed and polling continues, so the loop ends only once no
                // job is in progress.
                Thread.sleep(JOB_PROGRESS_RECHECK_WAIT_MS);
            } catch (InterruptedException ignoredException) {
            }
        }

        // Monitoring ends only after jobs are done, and the job details it returns become the
        // session result.
        ServerConnection.JobDetails jobDetails = device.endDeviceMonitoring();

        scannerController.exitCurrentSession();

        return jobDetails;
    }

    public void forceStop() {

        scannerController.cancelScan();
    }

    /**
     * Balance changes are not shown to the user during a scan session.
     */
    public void displayUpdatedBalance(DeviceUtils.CreditRemainingResponse creditRemainingResponse) {
    }

    public void displayZeroStopDueToInsufficientBalance(DeviceUtils.CreditRemainingResponse creditRemainingResponse) {

        scannerController.displayZeroStopOutOfCreditMsg();
    }

    public void displayZeroStopDueToExceededPageLimit(DeviceUtils.CreditRemainingResponse creditRemainingResponse) {

        scannerController.displayZeroStopTooManyPagesMsg();
    }

    public void displayWaitingForTransactionCompletion() {

        displayLogoutPendingIfRequired();
    }

    public boolean requiresTracking() {

        return ClientConfig.getInstance().isDeviceFunctionScanner();
    }

    public boolean shouldAllowOnePageOverrun() {
        return true;
    }

    // Shows the logout pending message on the current dialog while a scan job is still running
    private void displayLogoutPendingIfRequired() {

        // Does nothing when no job is running. Otherwise the current dialog's child windows are
        // closed before the message is shown, and a warning is logged if the dialog cannot show
        // it.
        if (scannerController.isJobInProgress()) {
            Dialog currentDialog = Controller.getInstance().getCurrentDialog();
            if (currentDialog instanceof LogoutPendingUIHandler) {
                RicohUtils.closeChildWindowsRecursive(currentDialog, null);
                LogoutPendingUIHandler logoutPendingUIHandler = (LogoutPendingUIHandler) currentDialog;
                logoutPendingUIHandler.displayLogoutPending();
            } else {
                logger.warn("Unable to display logout pending");
            }
        }
    }

}
