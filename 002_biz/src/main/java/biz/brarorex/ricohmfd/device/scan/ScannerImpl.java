/*
 * Runs scan jobs on the device through the SDK scan service. start checks that the service exists
 * and the scanner is idle, converts the scan action into scan attributes, makes sure the scan
 * directory exists, creates a job, attaches a ProgressListener, launches the scan and keeps the
 * job. Later calls to finalise, resume, cancel and the source queries act on that kept job and
 * branch on the live scanner state read through the shared ScannerStatus. cleanup silently cancels
 * a job that is still running, drops the kept job and listener, and empties the scan directory.
 */
package biz.brarorex.ricohmfd.device.scan;

import biz.brarorex.extdevice.client.scan.ScanAction;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.controller.Controller;
import biz.brarorex.ricohmfd.controller.scan.Scanner;
import biz.brarorex.ricohmfd.controller.scan.ScannerCapabilities;
import biz.brarorex.ricohmfd.controller.scan.ScannerController;
import biz.brarorex.ricohmfd.device.scan.attribute.RicohScanAttributes;
import biz.brarorex.ricohmfd.device.scan.listener.ProgressListener;
import biz.brarorex.ricohmfd.device.scan.listener.SilentCancelScanJobListener;
import biz.brarorex.ricohmfd.utils.AtomicReference;

import java.io.File;

import jp.co.velralio.dsdk.function.scan.DocScanJob;
import jp.co.velralio.dsdk.function.scan.ScanException;
import jp.co.velralio.dsdk.function.scan.ScanService;
import jp.co.velralio.dsdk.function.scan.ScanServiceLookup;
import jp.co.velralio.dsdk.function.scan.attribute.HashScanJobAttributeSet;
import jp.co.velralio.dsdk.function.scan.attribute.ScanAttributeException;
import jp.co.velralio.dsdk.function.scan.attribute.ScanJobAttributeSet;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScanJobImpressionsCompleted;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScanSourceMode;
import jp.co.velralio.dsdk.function.scan.event.ScanJobAttributeListener;
import jp.co.velralio.dsdk.function.scan.event.ScanJobListener;

import org.apache.log4j.Logger;

/**
 * Contains methods to interact with the scanner.
 *
 */
public class ScannerImpl implements Scanner {
    private static final Logger logger = Logger.getLogger(ScannerImpl.class);

    /**
     * Looked up once at construction and shared with ScannerStatus and ScannerSettings; start
     * refuses to run when it is null.
     */
    private final ScanService scanService = ScanServiceLookup.lookupScanService(null, null);
    private final ScannerCapabilities scannerCapabilities = new ScannerCapabilitiesImpl();
    private final ScannerStatus scannerStatus = new ScannerStatus(scanService, scannerCapabilities);
    private final ScannerSettings scannerSettings = new ScannerSettings(scanService);
    /**
     * Holds the DocScanJob most recently created by start; finalise, resume, cancel and the source
     * queries read it, and cleanup clears it.
     */
    private final AtomicReference scanJob = new AtomicReference();
    /**
     * Keeps the ProgressListener registered on the current job so that a silent cancel during
     * cleanup can detach it first.
     */
    private final AtomicReference scanJobListener = new AtomicReference();

    /**
     * Throws ScanException when there is no service or the scanner is not idle, and attribute
     * conversion may throw ScanAttributeException, in each case before any job is created.
     */
    public synchronized void start(final ScanAction scanAction) throws ScanException, ScanAttributeException {
        if (scanService == null) {
            logger.error("No scan service found");
            throw new ScanException("Scanner unavailable");
        }

        if (!scannerStatus.isIdle()) {
            logger.error("Cannot start scan job. " + scannerStatus);
            throw new ScanException("Scanner is busy");
        }

        logger.debug("Converting scan attributes for scan action " + scanAction.id);
        final RicohScanAttributes scanAttributes = RicohScanAttributes.create(scanAction, this);

        // A failed mkdirs is only logged here, so the scan still goes ahead.
        createScanToDirectoryIfRequired();

        final DocScanJob scanJob = scanService.createScanJob();
        // Listeners are attached before scan() is called so that they receive events from the very
        // start of the job.
        addEventListener(scanJob, scanAttributes);

        logger.debug("Starting scan job for scan action: " + scanAction.id + " with scan settings: " + scanAttributes);
        boolean scanExecuted = scanJob.scan(scanAttributes.getImageDataStore(), scanAttributes.getScanSettings());
        // A false result is only logged, and the job is still stored below so that cancel and
        // cleanup can reach it.
        if (!scanExecuted) {
            logger.error("Scan job failed to execute for scan action " + scanAction.id);
        }

        this.scanJob.set(scanJob);
    }

    public void finaliseStoppedJob() {
        DocScanJob scanJob = (DocScanJob) this.scanJob.get();
        // Ends the job only when one is kept and the scanner state is STOPPED; in any other case
        // it only logs.
        if (isJobStopped(scanJob)) {
            scanJob.endScanJob();
        } else {
            logger.error("Attempted to finalise a scan job that does not exist or is not stopped");
        }
    }

    public void resumeStoppedJob() {
        DocScanJob scanJob = (DocScanJob) this.scanJob.get();
        if (isJobStopped(scanJob)) {
            // Same guard as finalise: continuing is tried only for a kept job while the scanner
            // reports STOPPED.
            scanJob.continueScanJob();
        } else {
            logger.error("Attempted to resume a scan job that does not exist or is not stopped");
        }
    }

    public synchronized void cancel() {
        logger.debug("Attempting to cancel scan job");
        DocScanJob scanJob = (DocScanJob) this.scanJob.get();
        // With a job kept, the outcome depends on the scanner state (see cancelJob); with none,
        // the controller is still told that cancelling is complete.
        if (scanJob != null) {
            cancelJob(scanJob);
        } else {
            logger.error("No scan job exists to cancel");

            // Need to inform the scanner controller that the scan job cancellation has completed
            final ScannerController scannerController = Controller.getInstance().getScannerController();
            scannerController.handleCancelCompleted();
        }
    }

    public ScannerCapabilities getCapabilities() {
        return scannerCapabilities;
    }

    public ScannerStatus getStatus() {
        return scannerStatus;
    }

    public ScannerSettings getSettings() {
        return scannerSettings;
    }

    /**
     * ADF and SADF both count as feeder; with no kept job the source is null and both checks are
     * false.
     */
    public boolean isScanJobFromFeeder() {
        final ScanSourceMode scanSourceMode = getSourceOfJob();
        return ScanSourceMode.ADF_MODE.equals(scanSourceMode)
            || ScanSourceMode.SADF_MODE.equals(scanSourceMode);
    }

    public boolean isScanJobFromPlaten() {
        final ScanSourceMode scanSourceMode = getSourceOfJob();
        return ScanSourceMode.MANUAL_MODE.equals(scanSourceMode);
    }

    /**
     * The silent cancel must run before the references are cleared, because it needs both the job
     * and its listener; the scan directory itself is kept and only its contents are removed.
     */
    public void cleanup() {
        silentlyCancelJobIfInProgress();
        scanJob.set(null);
        scanJobListener.set(null);
        deleteScannedFiles(getScanDirectory());
    }

    public File getScanDirectory() {
        ClientConfig clientConfig = ClientConfig.getInstance();
        // For an install directory "/opt/app" this gives "/opt/app/scan", built with the platform
        // separator.
        return new File(clientConfig.getInstallDirectory() + File.separator + "scan");
    }

    private ScanSourceMode getSourceOfJob() {
        final DocScanJob scanJob = (DocScanJob) this.scanJob.get();
        if (scanJob != null) {
            final ScanJobAttributeSet attributes = scanJob.getAttributes();
            return (ScanSourceMode) attributes.get(ScanSourceMode.class);
        } else {
            return null;
        }
    }

    /**
     * Acts only when a job is kept and the scanner is not idle; the progress listener is removed
     * as both attribute and job listener, and a SilentCancelScanJobListener is attached in its
     * place before cancelling.
     */
    private void silentlyCancelJobIfInProgress() {
        final DocScanJob scanJob = (DocScanJob) this.scanJob.get();
        if (scanJob != null && !scannerStatus.isIdle()) {
            logger.debug("Attempting to silently cancel job that is still in progress on cleanup");
            if (scanJobListener.get() != null) {
                scanJob.removeScanJobAttributeListener((ScanJobAttributeListener) scanJobListener.get());
                scanJob.removeScanJobListener((ScanJobListener) scanJobListener.get());
            }
            scanJob.addScanJobListener(new SilentCancelScanJobListener());
            cancelJob(scanJob);
        }
    }

    /**
     * A STOPPED scanner gets cancelScanJob and a PROCESSING one gets stopScanJob; in idle or any
     * other state nothing is sent to the job.
     */
    private void cancelJob(final DocScanJob scanJob) {
        if (scannerStatus.isStopped()) {
            logger.debug("Cancelling job currently in stopped state");
            scanJob.cancelScanJob();
        } else if (scannerStatus.isProcessing()) {
            logger.debug("Stopping job currently in processing state");
            scanJob.stopScanJob();
        } else {
            logger.debug("Cancellation scan job not required as scanner is idle.");
        }
    }

    private boolean isJobStopped(DocScanJob scanJob) {
        return scanJob != null && scannerStatus.isStopped();
    }

    private void addEventListener(final DocScanJob scanJob, final RicohScanAttributes scanAttributes) {
        final ScanJobAttributeSet listenToAttributes = new HashScanJobAttributeSet();
        // The set chooses ScanJobImpressionsCompleted as the attribute whose changes the listener
        // is notified about.
        listenToAttributes.add(new ScanJobImpressionsCompleted(0));

        final ScannerController scannerController = Controller.getInstance().getScannerController();
        // One ProgressListener object is registered both as the attribute listener and as the job
        // listener, and it is stored so it can be removed later.
        final ProgressListener scanJobListener = new ProgressListener(scanAttributes, scannerStatus, scannerController);
        scanJob.addScanJobAttributeListener(scanJobListener, listenToAttributes);
        scanJob.addScanJobListener(scanJobListener);
        this.scanJobListener.set(scanJobListener);
    }

    private void createScanToDirectoryIfRequired() {
        final File scanDir = getScanDirectory();
        if (!scanDir.exists()) {
            logger.debug("Scan directory does not exist, attempting to create directory");
            boolean result = scanDir.mkdirs();
            logger.debug("directory created = " + result);
        }
    }

    /**
     * Walks the directory recursively: files are deleted, and subdirectories are emptied first and
     * then deleted. listFiles returns null when the path is missing or unreadable, and then
     * nothing happens.
     */
    private synchronized void deleteScannedFiles(final File dir) {
        final File[] listFiles = dir.listFiles();
        if (listFiles == null) {
            return;
        }

        for (int i = 0; i < listFiles.length; i++) {
            final File file = listFiles[i];
            if (!file.isDirectory()) {
                logger.debug("Deleting file: " + file.getName());
                delete(file);
            } else {
                deleteScannedFiles(file);
                delete(file);
            }
        }
    }

    /**
     * A failure is logged and never thrown, so one undeletable entry does not stop the rest of the
     * loop.
     */
    private void delete(final File file) {
        try {
            if (!file.delete()) {
                logger.error("Unable to delete file/directory: " + file.getName());
            }
        } catch (Exception e) {
            logger.error("Unable to delete file/directory: " + file.getName(), e);
        }
    }
}
