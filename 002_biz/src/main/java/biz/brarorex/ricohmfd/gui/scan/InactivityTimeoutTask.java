/*
 * Runs on the dialog's Timer thread once the prompt's inactivity delay has passed. If no button
 * has already claimed the dialog's jobAddressed flag, it claims the flag, asks the scanner
 * controller to log out after the job, and sends the stopped job.
 */
package biz.brarorex.ricohmfd.gui.scan;

import biz.brarorex.ricohmfd.controller.scan.ScannerController;

import java.util.TimerTask;

class InactivityTimeoutTask extends TimerTask {

    private final ScanPromptDialog dialog;

    InactivityTimeoutTask(ScanPromptDialog dialog) {
        this.dialog = dialog;
    }

    public void run() {

        ScanPromptDialog.logger.debug(new StringBuffer()
                .append("Stopped job timed out after ")
                .append(dialog.inactivityTimeoutMillis).append(" milliseconds.")
                .toString());
        // This flag is shared with the send and resume listeners, so the job is acted on by
        // whichever of them claims it first.
        if(dialog.jobAddressed.compareAndSet(false, true))
        {
            ScanPromptDialog.logger.debug("Completing job due to timeout");

            ScannerController scannerController = dialog.getScannerController();
            scannerController.setLogoutAfterJobFinished(true);
            scannerController.finaliseAndSendStoppedJob();
        }
    }
}
