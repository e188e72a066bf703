/*
 * Runs one integrated scan job on the device. It fetches the enabled scan actions from the server,
 * shows the selection and details screens, then validates and starts the scan. It uploads the
 * resulting files under the current job id and reports SUCCESS, CANCELLED or ERROR back to the
 * server. Several kinds of caller share the flags held in atomic wrappers: panel callbacks,
 * scanner events, and a background thread that shows cancel-reason messages. Every status report
 * goes through handleJobFinished, which registers the status, reverts tracking on failure, resets
 * job state, and then chooses between logout, the post-login screen and the details screen again.
 */
package biz.brarorex.ricohmfd.controller.scan;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.extdevice.client.scan.ScanAction;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.controller.Controller;
import biz.brarorex.ricohmfd.controller.IntegratedScanFunction;
import biz.brarorex.ricohmfd.controller.scan.validation.ScanJobValidator;
import biz.brarorex.ricohmfd.device.RicohDevice;
import biz.brarorex.ricohmfd.device.scan.ScannerImpl;
import biz.brarorex.ricohmfd.device.scan.listener.TrackingListener;
import biz.brarorex.ricohmfd.gui.MessageDialog;
import biz.brarorex.ricohmfd.gui.scan.ScanActionSelectionDialog;
import biz.brarorex.ricohmfd.gui.scan.ScanMessageDialog;
import biz.brarorex.ricohmfd.gui.scan.ScanProgressDialog;
import biz.brarorex.ricohmfd.gui.scan.ScanPromptDialog;
import biz.brarorex.ricohmfd.gui.scan.details.ScanDetailsDialog;
import biz.brarorex.ricohmfd.utils.AtomicBoolean;
import biz.brarorex.ricohmfd.utils.AtomicReference;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import jp.co.velralio.dsdk.panel.Dialog;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Responsible for the lifecycle of a scan job.<br/>
 * <br/>
 * Also handles the low level 'Scanning In Progress' screen display.
 * 
 */
public class ScannerController {
    
    private static final Logger logger = Logger.getLogger(ScannerController.class);
    
    /**
     * Status text sent to the server with CANCELLED by both cancel completion paths:
     * handleCancelCompleted and the cancel-reason dialog listener.
     */
    private static final String JOB_CANCELLED_SERVER_REASON = "Job cancelled";

    private final Scanner scanner;
    private final RicohDevice device;
    private final ScanDataUploader scanDataUploader;
    
    /**
     * Holds the ScanAction loaded by displayScanDetails, which is read back through
     * getCurrentScanAction. Only resetPreJobStartState clears it, so it survives a job reset and
     * the details screen can be shown again after a failure.
     */
    private final AtomicReference currentScanAction = new AtomicReference();
    private final AtomicBoolean currentScanActionSelectedFromList = new AtomicBoolean(false);
    /**
     * True while startScan runs, and during post-job cleanup when the details screen follows a
     * failure. isJobInProgress reports true while it is set, even before a job id exists.
     */
    private final AtomicBoolean preventSessionExit = new AtomicBoolean(false);
    /**
     * Set from false to true once by displayCancelInProgress and turned back by
     * handleCancelCompleted, so each cancellation is completed at most once.
     */
    private final AtomicBoolean cancelInProgress = new AtomicBoolean(false);
    /**
     * True while a cancel-reason message is on screen. Reporting the cancellation to the server is
     * then deferred to CancelJobReasonDialogListener.
     */
    private final AtomicBoolean cancelReasonDisplayed = new AtomicBoolean(false);
    /**
     * When true, a finished job logs the user out instead of showing the next screen. Cleared by
     * resetScanJobState.
     */
    private final AtomicBoolean logoutAfterJobFinished = new AtomicBoolean(false);

    /**
     * Listener fetched from the device when a scan starts. It is null when no job has started, and
     * the null checks in handlePageScannedEvent and revertTracking rely on that.
     */
    private final AtomicReference trackingListener = new AtomicReference();

    /**
     * Accessed only through the synchronized getter and setter. Null means no job id has been
     * assigned, which isJobInProgress and displayJobFailedError both test.
     */
    private String currentJobId;

    /**
     * Needs SDK version 10 or later, a panel that is not small, and scanner capabilities that meet
     * the minimum. A fresh ScannerImpl is created just for the capability check.
     */
    public static boolean deviceMeetsMinimumRequirements() {
        return RicohUtils.isAtLeastSdkVersion10() && !ClientConfig.getInstance().isDevicePanelSmall() &&  
            new ScannerImpl().getCapabilities().meetsMinimumRequirements();
    }

    public ScannerController(RicohDevice device) {
        scanner = new ScannerImpl();
        // The uploader is given this controller so it can call back into it during upload.
        scanDataUploader = new ScanDataUploader(this);
        this.device = device;
    }
    
    public Hashtable getCapabilitiesInServerFormat() {
        return ScannerCapabilitiesForServer.get(scanner); 
    }

    public void accessIntegratedScanning() {
        Controller controller = Controller.getInstance();
        ServerConnection connection = controller.getConnection();
        // Account selection is entered only when the scanning endpoint answers. Otherwise an
        // admin-required message names the scanning port.
        if (connection.isScanningEndpointReachable()) {
            controller.accessDeviceFunctionViaAccountSelection(new IntegratedScanFunction(this, device));
        }
        else {
            MessageDialog messageDialog = new ScanMessageDialog(controller.getRootFrame());
            String unreachableMessage = ClientConfig.getString("ScannerController.scan-endpoint-unreachable",
                    Integer.toString(connection.getScanningPortNumber()));
            messageDialog.showMessage(ClientConfig.getString("StartupDialog.admin-required"), unreachableMessage);
        }  
    }

    public void displayScanActions() {
        logger.debug("Displaying scan action selection screen");
        String userName = ClientGlobal.getInstance().getLoggedInUserName();
        Controller controller = Controller.getInstance();
        String accountId = ClientGlobal.getInstance().getSelectedAccountId();
        List allScanActions = controller.getConnection().getIntegratedScanActions(userName, accountId);
        
        // Keeps only actions that are enabled and have a non-blank label. Disabled or unlabeled
        // actions from the server are never offered.
        List scanActions = new ArrayList();
        for (Iterator it = allScanActions.iterator(); it.hasNext();) {
            ScanAction action = (ScanAction)it.next();
            if (action.enabled && StringUtils.isNotBlank(action.label)) {
                scanActions.add(action);
            }
        }
        
        // An empty list throws, so callers must handle IllegalStateException. With exactly one
        // action the selection screen is skipped, and false is passed because the user did not
        // pick from a list.
        if (scanActions.isEmpty()) {
            throw new IllegalStateException("No scan actions available");
        }
        else if (scanActions.size() == 1) {
            logger.debug("Skipping scan action selection screen as there is only one scan action available");
            String scanActionId = ((ScanAction)scanActions.get(0)).id;
            displayScanDetails(scanActionId, false);
        }
        else {
            ScanActionSelectionDialog dialog = 
                    new ScanActionSelectionDialog(controller.getRootFrame(), scanActions);
            controller.showAndStartDialogAndCloseOtherWindows(dialog);
        }
    }

    public void displayScanDetails(String scanActionId, boolean scanActionSelectedFromList) {
        // Records whether the user picked this action from the list. The full action details are
        // fetched from the server on every call.
        currentScanActionSelectedFromList.set(scanActionSelectedFromList);
        logger.debug("Displaying scan details for scan action: " + scanActionId);
        
        ClientGlobal clientGlobal = ClientGlobal.getInstance();
        Controller controller = Controller.getInstance();
        String accountId = clientGlobal.getSelectedAccountId();
        String username = clientGlobal.getLoggedInUserName();
        ScanAction scanAction = controller.getConnection().
                getIntegratedScanActionDetails(username, accountId, scanActionId);
        currentScanAction.set(scanAction);
        controller.showAndStartDialogAndCloseOtherWindows(new ScanDetailsDialog(controller.getRootFrame()));
    }

    public synchronized void startScan(ScanAction scanAction) {
        // Synchronized with cancelScan and the job id accessors. The flag blocks a session exit
        // while the job is being set up, and the finally block clears it even on the early return.
        preventSessionExit.set(true);
        try {
            // State is reset before the logout check, so stale flags from a previous job are
            // cleared even when this start is ignored.
            resetScanJobState();
            Controller controller = Controller.getInstance();
            if (controller.isLogoutPending() || !ClientGlobal.getInstance().isUserLoggedIn()) {
                logger.debug("Ignoring start scan, logout is pending or no user logged in");
                return;
            }
            
            if (ScanJobValidator.validateForJobStart(scanAction, scanner)) {
                TrackingListener trackingListener = device.getIntegratedScanTrackingListener();
                this.trackingListener.set(trackingListener);
                ScanStarter scanStarter = new ScanStarter(scanner, this);
                // The inactivity timer stays off for the whole job. resetScanJobState turns it
                // back on when the job finishes.
                controller.enableInactivityTimer(false);
                // Rotation must be written into the action before the starter receives it.
                applyRotationIfRequired(scanAction);
                scanStarter.start(scanAction);
            }
        }
        finally {
            preventSessionExit.set(false);
        }
    }

    private void applyRotationIfRequired(ScanAction scanAction) {
        ScannerCapabilities capabilities = scanner.getCapabilities();
        // The rotation comes from the scanner capabilities. If the action has no rotation setting,
        // only an error is logged and the scan proceeds without it.
        String rotation = capabilities.getRotation(scanAction);
        logger.debug("Applying rotation: " + rotation);
        
        if (scanAction.isClockwiseRotationSupported()) {
            scanAction.setClockwiseRotation(rotation);
        }
        else {
            logger.error("Unable to set rotation as scan action does not have the rotation setting");
        }
    }

    public synchronized void setCurrentJobId(String currentJobId) {
        this.currentJobId = currentJobId;
    }

    public synchronized String getCurrentJobId() {
        return currentJobId;
    }

    public void uploadFiles(File[] files) {
        // Cancellation is checked before, during and after the upload because cancelScan can run
        // on another thread at any time. For example, if cancel is requested mid-upload and the
        // upload still succeeds, the job ends as CANCELLED, not SUCCESS.
        if (isCancelInProgress()) {
            logger.debug("Not attempting scan upload as cancel has been requested");
            handleCancelCompleted();
        }
        else {
            try {
                scanDataUploader.upload(getCurrentJobId(), files);
            }
            catch (Exception e) {
                logger.error("Failed to upload scan", e);
                if (!isCancelInProgress()) {
                    // Shows an error message. ERROR is reported to the server only after the user
                    // acts on the dialog.
                    displayJobFailedError(ClientConfig.getString("Scan.job-failed-upload-error",
                            e.getMessage()));
                }
                else {
                    handleCancelCompleted();
                }
                return;
            }
            
            if (isCancelInProgress()) {
                handleCancelCompleted();
            }
            else {
                handleJobFinished("SUCCESS", "");
            }
        }
    }

    /**
     * Attempts to cancel the current scan job.
     */
    public synchronized void cancelScan() {
        // Only the first request has any effect. displayCancelInProgress sets the flag, so later
        // calls skip a second scanner cancel.
        logger.debug("Cancel scan requested");
        if (!isCancelInProgress()) {
            displayCancelInProgress();
            scanner.cancel();
        }
    }

    public void cancelScan(String cancelReason) {
        // The reason is shown first so cancelReasonDisplayed is already true when the cancel
        // completes. Completion then waits until the message is dismissed.
        displayCancelReason(cancelReason);
        cancelScan();
    }

    public void displayCancelInProgress() {
        // The compareAndSet shows the cancelling state only once. It reuses the current progress
        // dialog when there is one, and otherwise opens a new progress dialog.
        if (cancelInProgress.compareAndSet(false, true)) {
            Dialog currentDialog = Controller.getInstance().getCurrentDialog();
            if (currentDialog instanceof ScanProgressDialog) {
                ((ScanProgressDialog) currentDialog).displayCancelInProgress();
            }
            else {
                ScanProgressDialog scanProgressDialog = showProgressDialog();
                scanProgressDialog.displayCancelInProgress();
            }
        }
    }

    /**
     * Ensures that the scanning progress dialog and the cancel reason dialog have been dismissed prior to marking
     * the job as cancelled.
     */
    public void handleCancelCompleted() {
        // Does nothing unless a cancel is in progress, and clears that flag so a second call is a
        // no-op. If a reason message is still showing, the dialog listener reports CANCELLED once
        // it is dismissed.
        if (cancelInProgress.compareAndSet(true, false)) {
            if (!cancelReasonDisplayed.get()) {
                handleJobFinished("CANCELLED", JOB_CANCELLED_SERVER_REASON);
            }
            else {
                logger.debug("Waiting until cancel reason dialog is dismissed before handling cancel completion");
            }
        }
    }

    public void displayJobFailedError(String errorMessage) {
        // trimToEmpty turns a null message into an empty string before it is shown or sent.
        final String message = StringUtils.trimToEmpty(errorMessage);
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent paramActionEvent) {
                // With a job id, ERROR is registered on the server. Without one, only local
                // cleanup runs with jobSuccess false, which returns to the details screen unless a
                // logout or restart is pending.
                if (StringUtils.isNotBlank(getCurrentJobId())) {
                    handleJobFinished("ERROR", message);
                }
                else {
                    cleanupAndShowPostJobCompleteScreenIfRequired(false);
                }
            }
        };
        
        displayMessageWithTimeout(
                ClientConfig.getString("Scan.incomplete-job-message-title"),
                message, actionListener);
    }

    public ScanAction getCurrentScanAction() {
        return (ScanAction) currentScanAction.get();
    }

    public boolean isCurrentScanActionSelectedFromList() {
        return currentScanActionSelectedFromList.get();
    }
    
    public void exitCurrentSession() {
        resetPreJobStartState();
    }

    public boolean isJobInProgress() {
        // Also true during the start-up window, before the scanner has assigned a job id.
        return preventSessionExit.get() || getCurrentJobId() != null;
    }

    public boolean isCancelInProgress() {
        return cancelInProgress.get();
    }

    /**
     * The page count is updated only if the progress dialog is the current screen. The side delta
     * is still passed to the tracking listener when another screen is showing.
     */
    public void handlePageScannedEvent(int sidesCompletedSinceLastEvent, int totalSidesCompleted) {
        Dialog currentDialog = Controller.getInstance().getCurrentDialog();
        if (currentDialog instanceof ScanProgressDialog) {
            ((ScanProgressDialog) currentDialog).displayScanPagesCount(totalSidesCompleted);
        }
        
        TrackingListener trackingListener = (TrackingListener) this.trackingListener.get();
        if (trackingListener != null) {
            trackingListener.scanSideCompleted(sidesCompletedSinceLastEvent);
        }
    }

    /**
     * Only shows the reason and sets the reason flag; it does not cancel the scanner itself.
     */
    public void displayZeroStopOutOfCreditMsg() {
        String message = ClientConfig.getString("Scan.insufficient-credit-zero-stop");
        displayCancelReason(message);
    }

    public void displayZeroStopTooManyPagesMsg() {
        String message = ClientConfig.getString("EnableMFPDialog.page-limit-reached");
        displayCancelReason(message);
    }

    public void promptUserToAddressStoppedJob(boolean jobInterrupted, int pageCount) {
        Controller controller = Controller.getInstance();
        // A pending logout means the user cannot be asked. An interrupted job is cancelled, and
        // any other stopped job is finalised and sent.
        if (controller.isLogoutPending()) {
            if (jobInterrupted) {
                logger.debug("Cancelling the interrupted job as logout initiated before showing scan prompt");
                cancelScan();
            }
            else {
                logger.debug("Finalising and sending the job as logout initiated before showing scan prompt");
                finaliseAndSendStoppedJob();
            }
        }
        else {
            ScanPromptDialog scanPromptDialog = new ScanPromptDialog(controller.getRootFrame(), jobInterrupted, pageCount);
            controller.showAndStartDialogAndCloseOtherWindows(scanPromptDialog);
        }
    }

    public boolean resumeScanning() {
        // Returns false and changes nothing on screen when resume validation fails, so the job
        // remains stopped.
        if (ScanJobValidator.validateForJobResume(scanner)) {
            ScanProgressDialog progressDialog = showProgressDialog();
            progressDialog.displayStartScanning();
            scanner.resumeStoppedJob();
            return true;
        }
        return false;
    }

    public void finaliseAndSendStoppedJob() {
        // A new progress dialog shows file creation before the scanner is told to finalise the
        // stopped job.
        ScanProgressDialog progressDialog = showProgressDialog();
        progressDialog.displayFileCreationStarted();
        scanner.finaliseStoppedJob();
    }
    
    public void handleFileCreationStarted() {
        Dialog currentDialog = Controller.getInstance().getCurrentDialog();
        if (currentDialog instanceof ScanProgressDialog) {
            ((ScanProgressDialog) currentDialog).displayFileCreationStarted();
        }
    }

    public void setLogoutAfterJobFinished(boolean logoutAfterJobFinished) {
        this.logoutAfterJobFinished.set(logoutAfterJobFinished);
    }
    
    public void reset() {
        // Clears both the selected action and all per-job state, including scanner cleanup and
        // re-enabling the inactivity timer.
        resetPreJobStartState();
        resetScanJobState();
        preventSessionExit.set(false);
    }

    //----------------------------------------------------------------------------------------------------
    //  Private Methods
    //----------------------------------------------------------------------------------------------------

    private ScanProgressDialog showProgressDialog() {
        Controller controller = Controller.getInstance();
        // Each call creates a new progress dialog, and every other window is closed when it is
        // shown.
        final ScanProgressDialog progressDialog = new ScanProgressDialog(controller.getRootFrame());
        controller.showAndStartDialogAndCloseOtherWindows(progressDialog);
        return progressDialog;
    }

    private void resetScanJobState() {
        // Called at the start of every scan and after every finished job. It re-enables the
        // inactivity timer and clears the job id, so isJobInProgress turns false unless
        // preventSessionExit is set.
        scanner.cleanup();
        cancelReasonDisplayed.set(false);
        cancelInProgress.set(false);
        logoutAfterJobFinished.set(false);
        trackingListener.set(null);
        Controller.getInstance().enableInactivityTimer(true);
        setCurrentJobId(null);
    }

    private void displayCancelReason(final String message) {
        // The flag is set before the thread starts so that handleCancelCompleted sees it
        // immediately. The message is shown on its own thread so the caller is not held up.
        cancelReasonDisplayed.set(true);
        new Thread(new Runnable() {
            public void run() {
                displayMessageWithTimeout(ClientConfig.getString("Scan.incomplete-job-message-title"), 
                        message, new CancelJobReasonDialogListener());
            }
        }).start();    
    }

    private void resetPreJobStartState() {
        currentScanAction.set(null);
        currentScanActionSelectedFromList.set(false);
    }
    
    private void displayMessageWithTimeout(String title, String message, ActionListener actionListener) {
        Controller controller = Controller.getInstance();
        Dialog currentDialog = controller.getCurrentDialog();
        // The message dialog is parented to whichever dialog is current when it is shown.
        MessageDialog messageDialog = new ScanMessageDialog(currentDialog, actionListener);
        messageDialog.showMessage(title, message);
    }

    private void handleJobFinished(String status, String message) {
        String jobId = getCurrentJobId();
        logger.debug("Handling job finished for job: " + jobId + ", status: " + status);
        // Whether the status counts as success is decided by ScanServerStatus.
        boolean jobSuccess = ScanServerStatus.isSuccess(status);
        ServerConnection connection = Controller.getInstance().getConnection();
        try {
            connection.integratedScanJobCompleted(jobId, status, message);
        }
        catch (Exception e) {
            revertTracking();
            String errorMessage = ClientConfig.getString("Scan.job-failed-server-registration-failed", e.getMessage());
            Controller.getInstance().restartDueToError(errorMessage, e);
            return;
        }
        
        if (!jobSuccess) {
            // Tracking is reverted for any status that is not treated as success, for example
            // CANCELLED or ERROR jobs.
            revertTracking();
        }
        cleanupAndShowPostJobCompleteScreenIfRequired(jobSuccess);
    }

    private void revertTracking() {
        TrackingListener trackingListener = (TrackingListener) this.trackingListener.get();
        if (trackingListener != null) {
            trackingListener.revertTrackingForJob();
        }
    }

    private void cleanupAndShowPostJobCompleteScreenIfRequired(boolean jobSuccess) {
        final Controller controller = Controller.getInstance();
        boolean nextScreenRequired = !controller.isLogoutPending() && !controller.isRestartPending();
        boolean logoutRequired = logoutAfterJobFinished.get();
        // Stays true only while the details screen is about to be shown again after a failure. For
        // example, with no logout or restart pending, no logout requested and a failed job, this
        // is true until the finally block; after a success it is false.
        preventSessionExit.set(nextScreenRequired && !logoutRequired && !jobSuccess);
        try {
            // State is reset before the next screen opens, so that screen sees no job id and an
            // active inactivity timer.
            resetScanJobState();
            if (nextScreenRequired) {
                if (logoutRequired) {
                    controller.logoutUser();   
                }
                else if (jobSuccess){
                    controller.completeSessionAndDisplayPostLoginScreen();
                }
                else {
                    // error screen
                    controller.showAndStartDialogAndCloseOtherWindows(new ScanDetailsDialog(controller.getRootFrame()));
                }
            }
        }
        finally {
            preventSessionExit.set(false);
        }
    }
    
    /**
     * Clears the reason flag when the message is dismissed. If no cancel is still in progress,
     * either because it already completed or because none was started, CANCELLED is reported here.
     * Otherwise handleCancelCompleted reports it later.
     */
    private class CancelJobReasonDialogListener implements ActionListener {
        public void actionPerformed(ActionEvent actionEvent) {
            cancelReasonDisplayed.set(false);
            if (!cancelInProgress.get()) {
                handleJobFinished("CANCELLED", JOB_CANCELLED_SERVER_REASON);
            }
        }
    }


}
