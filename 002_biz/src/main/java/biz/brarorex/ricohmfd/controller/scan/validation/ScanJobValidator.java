/*
 * Checks a scan request and the scanner's current state before a job starts or resumes, and shows
 * any problems to the user in one dialog. Both public entry points collect localized messages into
 * a list. If the list is non-empty, they show the dialog and return false. Start validation first
 * checks the output format and then runs the source checks, forcing the feeder rules when duplex
 * is on. Resume validation runs only the source checks, using the scanner's own source choice.
 * Message texts come from ClientConfig keys, and the class keeps no state of its own.
 */
package biz.brarorex.ricohmfd.controller.scan.validation;

import biz.brarorex.extdevice.client.scan.ScanAction;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.controller.Controller;
import biz.brarorex.ricohmfd.controller.scan.Scanner;
import biz.brarorex.ricohmfd.device.scan.ScannerStatus;
import biz.brarorex.ricohmfd.gui.scan.ScanMessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ScanJobValidator {

    private static final Logger        logger        = org.apache.log4j.Logger
                                                          .getLogger(ScanJobValidator.class);

    /**
     * Returns true only when no error was found; otherwise the dialog is shown first and false is
     * returned, so callers must not start the job on false.
     */
    public static boolean validateForJobStart(ScanAction scanAction,
            Scanner scanner) {
        List validationErrors = getJobStartValidationErrors(scanAction, scanner);
        if (!validationErrors.isEmpty()) {
            displayErrorMessage(validationErrors);
            return false;
        }

        return true;
    }

    /**
     * Passes false for feederRequired, so the checks follow only the scanner's current job source
     * and ignore any duplex setting.
     */
    public static boolean validateForJobResume(Scanner scanner) {
        List validationErrors = getScanSourceErrors(scanner, false);
        if (!validationErrors.isEmpty()) {
            displayErrorMessage(validationErrors);
            return false;
        }

        return true;
    }

    private static List getJobStartValidationErrors(ScanAction scanAction,
            Scanner scanner) {
        List messages = new ArrayList();
        // A TIFF-plus-color request adds an error, but the source checks still run, so the user
        // sees every problem in a single dialog.
        if (scanAction.isTiff() && scanAction.isColor()) {
            messages.add(ClientConfig
                    .getString("Scan.validation.tiff-color"));
        }

        // Duplex scanning requires the document feeder
        messages.addAll(getScanSourceErrors(scanner, scanAction
                .isDuplexEnabled()));

        return messages;
    }

    private static List getScanSourceErrors(Scanner scanner,
            boolean feederRequired) {
        List messages = new ArrayList();

        // The status is fetched once and the same snapshot is passed to every check below.
        ScannerStatus scannerStatus = scanner.getStatus();

        logger.debug(new StringBuffer().append("Current scanner status: ")
                .append(scannerStatus).toString());

        // Feeder checks take priority: when duplex forces the feeder or the scanner reports a
        // feeder job, platen checks are skipped.
        if (feederRequired || scanner.isScanJobFromFeeder()) {
            addFeederErrors(messages, scannerStatus);
        } else if (scanner.isScanJobFromPlaten()) {
            addPlatenErrors(messages, scannerStatus);
        } else {
            // With no known source, an error arises only when both the feeder and the platen are
            // empty; originals in either place are enough.
            addUnknownSourceErrors(messages, scannerStatus);
        }

        return messages;
    }

    private static void addUnknownSourceErrors(List messages,
            ScannerStatus scannerStatus) {
        if (!scannerStatus.hasOriginalsInDocumentFeeder()
                && !scannerStatus.hasOriginalOnPlaten()) {
            messages.add(ClientConfig.getString("Scan.validation.no-originals"));
        }
    }

    private static void addFeederErrors(List messages,
            ScannerStatus scannerStatus) {
        if (!scannerStatus.hasOriginalsInDocumentFeeder()) {
            messages.add(ClientConfig
                    .getString("Scan.validation.no-paper-in-feeder"));
        }

        // For feeder scans an open platen lid is reported even when paper is loaded, so both
        // messages can appear together.
        if (scannerStatus.isPlatenLidOpen()) {
            messages.add(ClientConfig
                    .getString("Scan.validation.platen-lid-open"));
        }
    }

    private static void addPlatenErrors(List messages,
            ScannerStatus scannerStatus) {
        if (!scannerStatus.hasOriginalOnPlaten()) {
            messages.add(ClientConfig
                    .getString("Scan.validation.no-paper-on-platen"));
        }
    }

    private static void displayErrorMessage(List validationMessages) {
        // The dialog is parented to whatever dialog the controller currently shows.
        ScanMessageDialog messageDialog = new ScanMessageDialog(Controller
                .getInstance().getCurrentDialog());

        // Example: messages "A" and "B" give the multiple-errors header, a blank line, then "A", a
        // blank line, "B"; a single message is shown alone without the header.
        String joinedMessages = StringUtils.join(validationMessages, "\n\n");
        if (validationMessages.size() > 1) {
            joinedMessages = new StringBuffer().append(
                    ClientConfig
                            .getString("Scan.validation.multiple-errors"))
                    .append("\n\n").append(joinedMessages).toString();
        }

        messageDialog.showMessage(ClientConfig
                .getString("Scan.validation.title"), joinedMessages);
    }
}
