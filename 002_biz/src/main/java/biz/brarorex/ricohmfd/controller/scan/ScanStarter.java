/*
 * Starts a scan job in three steps. It opens a progress dialog that closes other windows, then
 * registers the job with the server using the logged-in user, the selected account, the action id,
 * its fields and its settings. If registration succeeds, it stores the returned job id on the
 * scanner controller and runs the device scan on a background thread, so start returns without
 * waiting. Failures at either step are reported through the scanner controller's job-failed error.
 */
package biz.brarorex.ricohmfd.controller.scan;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.extdevice.client.scan.ScanAction;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.controller.Controller;
import biz.brarorex.ricohmfd.gui.scan.ScanProgressDialog;

import java.util.List;

import org.apache.log4j.Logger;

public class ScanStarter {

    private final static Logger logger = Logger.getLogger(ScanStarter.class);

    private final Scanner scanner;

    private final ScannerController scannerController;

    public ScanStarter(Scanner scanner, ScannerController scannerController) {
        this.scanner = scanner;
        this.scannerController = scannerController;
    }

    public void start(final ScanAction scanAction) {
        logger.debug("Starting scan job for scan action: " + scanAction.id);

        ScanProgressDialog progressDlg = showProgressDialog();
        progressDlg.displayStartScanning();

        // A null id means the server refused the job and the error has already been shown, so no
        // scan is started.
        String scanJobId = notifyServerOfScanStart(scanAction);

        if (scanJobId != null) {
            // The id is stored before the worker thread starts, so it is set before any scanning
            // begins.
            scannerController.setCurrentJobId(scanJobId);
            startScanJob(scanAction);
        }
    }

    private String notifyServerOfScanStart(ScanAction scanAction) {
        String userName = ClientGlobal.getInstance().getLoggedInUserName();

        String accountId = ClientGlobal.getInstance().getSelectedAccountId();

        List fields = scanAction.getFieldsInServerFormat();
        Controller controller = Controller.getInstance();
        ServerConnection.IntegratedScanResponse startResponse = controller.getConnection()
                .integratedScanJobStarted(userName, accountId, scanAction.id,
                        fields, scanAction.settings);

        // On an error status the server's message is placed into the localised "unable to start"
        // text for the user.
        if (startResponse.isErrorStatus()) {
            logger
                    .error("Error registering scan job with server. Server response: "
                            + startResponse.getMessage());

            String errorMsg = ClientConfig.getString(
                    "Scan.unable-to-start-scan", startResponse.getMessage());
            scannerController.displayJobFailedError(errorMsg);

            return null;
        } else {
            logger.debug("Start scan server response = "
                    + startResponse.toString());
            return startResponse.getScanJobId();
        }

    }

    private ScanProgressDialog showProgressDialog() {
        Controller controller = Controller.getInstance();

        final ScanProgressDialog progressDlg = new ScanProgressDialog(
                controller.getRootFrame());

        controller.showAndStartDialogAndCloseOtherWindows(progressDlg);

        return progressDlg;

    }

    private void startScanJob(final ScanAction scanAction) {
        // Each call creates a new thread group and a thread named with the current time in
        // milliseconds.
        ThreadGroup group = new ThreadGroup("start-scan");

        Thread worker = new Thread(group, new Runnable() {

            public void run() {
                try {
                    scanner.start(scanAction);
                } catch (Exception e) {
                    logger.error("Error starting scan job. " + e.getMessage(),
                            e);
                    String errorMessage = ClientConfig.getString(
                            "Scan.unable-to-start-scan", e.getMessage());
                    scannerController.displayJobFailedError(errorMessage);
                }
            }
        }, "start-scan-" + System.currentTimeMillis());
        // As a daemon, the worker does not keep the JVM alive on its own.
        worker.setDaemon(true);
        worker.start();
    }

}
