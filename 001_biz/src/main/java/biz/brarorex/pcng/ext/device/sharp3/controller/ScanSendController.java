/*
 * Finishes a scan job once the user sends it or the scan prompt times out, then reports the
 * outcome back on the device screen. processRequest runs the finish call on a background thread,
 * so the servlet response returns before the device has answered. When the thread is done,
 * SoapOutbound tells the device to show a forward page chosen from the job status. Requests
 * carrying an error or cancelled parameter are turned into a message screen that leads back to the
 * scan details controller. setup only records, in the submitType attribute, which of the two
 * actions started the send.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SoapOutbound;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import jp.sc.schemas.mfp.osa_1_1.EJOBSTATUSTYPE;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanSendController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(ScanSendController.class);
    public static final String PAGE_NAME = "scanSend.jsp";

    @Override
    public String getPageName() {
        return PAGE_NAME;
    }

    @Override
    public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {

        // Both send and timeout finish the job; isTimeout only changes which screen the device is
        // sent to afterwards.
        if (request.getParameter("send") != null
                || request.getParameter("timeout") != null) {

            final SharpDeviceSession session = getDeviceSession(request);
            final String uiSessionId = request.getParameter("UISessionId");
            final boolean isTimeout = request.getParameter("timeout") != null;

            // The finish call and the screen change run outside the request, so the result reaches
            // the device through showURLScreen, not through this response.
            new Thread(() -> {
                final EJOBSTATUSTYPE deviceJobStatus
                        = getSharpManager().finishScanJob(session, uiSessionId);

                final SoapOutbound soapOut = new SoapOutbound(session);

                // On a timeout the job status is ignored and the device always returns to
                // index.jsp.
                if (isTimeout) {
                    soapOut.showURLScreen(uiSessionId,
                            session.getOSADeviceTypeURLPrefix() + "index.jsp");
                } else {
                    if (deviceJobStatus == EJOBSTATUSTYPE.FINISHED) {
                        soapOut.showURLScreen(uiSessionId,
                                session.getOSADeviceTypeURLPrefix() + "scanCompleteForward.jsp");
                    } else if (deviceJobStatus == EJOBSTATUSTYPE.CANCELED) {
                        soapOut.showURLScreen(uiSessionId,
                                session.getOSADeviceTypeURLPrefix() + "scanSendForward.jsp?cancelled=");
                    } else {
                        soapOut.showURLScreen(uiSessionId,
                                session.getOSADeviceTypeURLPrefix() + "scanSendForward.jsp?error=");
                    }
                }

            }).start();
        }


        // These checks are separate from the send branch; a request with send alone falls through
        // and returns null.
        if (request.getParameter("error") != null) {
            final MessageController mc = getControllerStore().getMessageController();
            mc.setupMessage(request,
                    Messages.getString(request, "ScanProgress.failure"),
                    getControllerStore().getScanDetailsController());
            return mc;
        } else if (request.getParameter("cancelled") != null) {
            final MessageController mc = getControllerStore().getMessageController();
            mc.setupMessage(request,
                    Messages.getString(request, "PrintJobActionController.job-cancelled"),
                    getControllerStore().getScanDetailsController());
            return mc;
        }

        return null;

    }

    @Override
    public BaseController setup(HttpServletRequest request, HttpServletResponse response) {

        logger.debug("Setting up scan send page.");

        // Any request without a timeout parameter is recorded as a send.
        if (request.getParameter("timeout") != null) {
            request.setAttribute("submitType", "timeout");
        } else {
            request.setAttribute("submitType", "send");
        }

        return null; //dummy forward so the current screen stays.
    }

}
