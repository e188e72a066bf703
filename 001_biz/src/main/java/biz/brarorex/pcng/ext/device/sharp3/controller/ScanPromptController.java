package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SoapOutbound;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import jp.sc.schemas.mfp.osa_1_1.EJOBSTATUSTYPE;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scan prompt page shown while the device scans. Its setup starts a per-session thread that polls
 * the device job and shows a forward page on timeout or native cancel. Every request here first
 * stops that thread.
 */
public class ScanPromptController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(ScanPromptController.class);

    public static final String PAGE_NAME = "scanPrompt.jsp";

    @Override
    public String getPageName() {
        return PAGE_NAME;
    }

    @Override
    public BaseController processRequest(
            HttpServletRequest request, HttpServletResponse response) {

        final SharpDeviceSession session = getDeviceSession(request);

        // Stop the monitor before acting on any request, so it cannot later show a timeout or
        // cancelled screen over the page this request leads to.
        if (session.getScanJobMonitorThread() != null) {
            logger.debug("processRequest: Interrupting scan job monitor thread.");
            session.getScanJobMonitorThread().interrupt();
            session.setScanJobMonitorThread(null);
        }

        // A request whose User-Agent is present and lacks "NetFront" gets the index controller
        // without touching the job. A request with no User-Agent header still falls through to the
        // checks below.
        if (request.getHeader("User-Agent") != null
                && !request.getHeader("User-Agent").contains("NetFront")) {
            logger.debug("Scan prompt controller pinged. Responding with dummy dispatch.");
            return getControllerStore().getIndexController();
        }

        // Parameters are checked in this order and only the first match acts: error, cancelled,
        // cancel, next, then send or timeout.
        if (request.getParameter("error") != null) {
            logger.debug("Error occurred while scanning job {}, PaperCut ID {}", session.getScanJobIdDevice(), session.getScanJobIdPaperCut());
            MessageController mc = getControllerStore().getMessageController();

            if ("no_source".equals(request.getParameter("error"))) {
                mc.setupMessage(request, Messages.getString(request, "ScanPrompt.placeSource"), getControllerStore().getScanDetailsController());
            } else if ("insufficient_credit".equals(request.getParameter("error"))) {
                mc.setupMessage(request, Messages.getString(request, "ScanPrompt.insufficient-credit"), getControllerStore().getScanDetailsController());
            } else if ("multiple_jobs".equals(request.getParameter("error"))) {
                mc.setupMessage(request, Messages.getString(request, "ScanPrompt.no-multiple-jobs"), getControllerStore().getScanDetailsController());

            } else {
                logger.debug("Error occurred while scanning job {}, PaperCut ID {}", session.getScanJobIdDevice(), session.getScanJobIdPaperCut());
                mc.setupMessage(request, Messages.getString(request, "ScanProgress.failure"), getControllerStore().getScanDetailsController());
            }

            // Both error and cancelled end the session's scan job before returning the message
            // screen, which leads back to scan details.
            getSharpManager().finishScanJob(session, request.getParameter("UISessionId"));
            return mc;
        }
        else if (request.getParameter("cancelled") != null) {
            logger.debug("User cancelled scan job {}, PaperCut ID {}", session.getScanJobIdDevice(), session.getScanJobIdPaperCut());

            MessageController mc = getControllerStore().getMessageController();
            getSharpManager().finishScanJob(session, request.getParameter("UISessionId"));
            mc.setupMessage(request, Messages.getString(request, "PrintJobActionController.job-cancelled"), getControllerStore().getScanDetailsController());

            return mc;
        }
        //If the 'cancel' parameter is present, then try and cancel the job.
        else if (request.getParameter("cancel") != null) {
            //If cancellation was successful, go forward to details prompt.
            if (getSharpManager().cancelScanJob(session)) {
                getSharpManager().finishScanJob(session, request.getParameter("UISessionId"));
                return getControllerStore().getScanDetailsController();
            } else {
                /* If cancellation was not successful (perhaps because the job is already complete),
                 * we return null to do a dummy forward so as to not change the current HTML page.
                 */
                return null;
            }
        }
        //If the 'next' parameter is present, then move on to the next page in the queue.
        else if (request.getParameter("next") != null) {
            logger.debug("User has elected to scan more pages for job {}, PaperCut ID {}", session.getScanJobIdDevice(), session.getScanJobIdPaperCut());
            return getControllerStore().getScanProgressController();
        }
        //If the 'send' or 'timeout' parameters are present, then move to the sending screen.
        else if (request.getParameter("send") != null
                || request.getParameter("timeout") != null) {
            return getControllerStore().getScanSendController();
        }

        return this;
    }

    @Override
    public BaseController setup(HttpServletRequest request, HttpServletResponse response) {

        logger.debug("Setting up scan prompt page.");
        final SharpDeviceSession session = getDeviceSession(request);

        final String uiSessionId = request.getParameter("UISessionId");
        final SoapOutbound soapOutbound = new SoapOutbound(session);
        final String scanJobIdDevice = session.getScanJobIdDevice();

        //If there's an existing thread running, kill it.
        if (session.getScanJobMonitorThread() != null) {
            logger.debug("setup: Interrupting scan job monitor thread.");
            session.getScanJobMonitorThread().interrupt();
            session.setScanJobMonitorThread(null);
        }

        //If the device shows that the scan job has "Finished", the device's part is done.
        if (soapOutbound.getScanJobStatus(scanJobIdDevice, uiSessionId) == EJOBSTATUSTYPE.FINISHED) {
            //Finish the job; if it did not finish cleanly, show a failure message.
            if (getSharpManager().finishScanJob(session, uiSessionId) == EJOBSTATUSTYPE.FINISHED) {
                return getControllerStore().getScanCompleteController();
            } else {
                MessageController mc = getControllerStore().getMessageController();
                mc.setupMessage(request, Messages.getString(request, "ScanProgress.failure"), getControllerStore().getScanDetailsController());
                return mc;
            }
        }

        //Put the scan job pages into an attribute for the JSP. Pages may be 0 if the
        // device isn't sending page counts.
        final int pagesScanned = soapOutbound.getScanJobScannedPages(session.getScanJobIdDevice(), uiSessionId);
        // Zero is treated as unknown, so the "pages" attribute is left unset rather than shown as
        // 0.
        if (pagesScanned != 0) {
            request.setAttribute("pages", pagesScanned);
        }

        final Thread scanJobMonitorThread = new Thread(() -> {
            try {
                logger.debug("Starting scan job monitoring thread for scan job {}", scanJobIdDevice);

                EJOBSTATUSTYPE jobStatus = EJOBSTATUSTYPE.STARTED;
                // Starting at -1 makes the first pass count 0, before any sleep, so the count
                // equals the seconds slept. With 30, the send fires on the 31st pass, about 30
                // seconds in. With 0, the first pass is guarded and the count never returns to 0,
                // so it never fires. Negative values never match either.
                int timeoutCount = -1;
                int timeoutScanPromptSendSecs = 30;
                // A missing value also makes parseInt throw NumberFormatException, so it too falls
                // back to 30.
                String timeout = getSharpManager().getDeviceConfig(session, "ext-device.sharp_osa.timeout.scan-prompt-send.secs");
                try {
                    timeoutScanPromptSendSecs = Integer.parseInt(timeout);
                } catch (NumberFormatException ex) {
                    logger.debug("Invalid 'ext-device.sharp_osa.timeout.scan-prompt-send.secs' value '{}'. Using default: 30", timeout);
                }
                if (timeoutScanPromptSendSecs == 0) {
                    logger.debug("Automatic sending of integrated scan job disabled by server config.");
                } else {
                    logger.debug("Automatic sending of integrated scan job configured to occur in {} seconds.", timeoutScanPromptSendSecs);
                }

                // The initial STARTED status only lets the first pass run; the device is first
                // polled after one second.
                do {
                    /* If timeout has occurred, show a new local URL so the job
                     * is sent without user intervention.
                     */
                    if (++timeoutCount != 0 && timeoutCount == timeoutScanPromptSendSecs) {
                        logger.debug("Scan prompt timeout triggered. Automatically sending job and logging out of device.");
                        //Show the forward screen with "?timeout=" attribute set.
                        soapOutbound.showURLScreen(uiSessionId, session.getOSADeviceTypeURLPrefix() + "scanPromptForward.jsp?timeout=");
                        // Returning skips the cancelled check below. The forward page brings a
                        // timeout request back into processRequest, which moves to the send
                        // screen.
                        return;
                    }

                    Thread.sleep(1000);

                    jobStatus = soapOutbound.getScanJobStatus(scanJobIdDevice, uiSessionId);
                }
                //Run this loop while the scan job is still "Started" or "Scanned".
                while (jobStatus == EJOBSTATUSTYPE.STARTED || jobStatus == EJOBSTATUSTYPE.SCANNED);

                logger.debug("Scan job {} monitoring thread finishing up. Job status: {}", scanJobIdDevice, jobStatus.toString());
                //If the scan job is now cancelled, show the forward screen with "?cancelled=" set.
                if (jobStatus == EJOBSTATUSTYPE.CANCELED) {
                    logger.debug("Monitoring thread has detected scan job {} has been cancelled by the user from native interface.", scanJobIdDevice);
                    soapOutbound.showURLScreen(uiSessionId, session.getOSADeviceTypeURLPrefix() + "scanPromptForward.jsp?cancelled=");
                }

            } catch (InterruptedException e) {
                logger.debug("Scan prompt monitoring thread interrupted. No action required.");
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
            }

        });
        // The thread is stored before start so the next request on this session can interrupt it.
        session.setScanJobMonitorThread(scanJobMonitorThread);
        scanJobMonitorThread.start();

        return null;
    }

}
