/*
 * Drives the held-print-job list page. setup loads the authenticated user's held jobs into
 * "held_print_jobs". When the user has none, it shows a no-jobs message that leads to the index
 * after logout if RELEASE is the device's only function, and to the copy-or-print page otherwise.
 * processRequest handles logout and release-all, and otherwise hands the chosen job id to
 * PrintJobActionController for its action page.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.HeldPrintJob;
import com.papercut.server.lang.ext.device.JobReleaseResponse;
import com.papercut.server.lang.ext.device.JobReleaseStatus;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintJobListController extends BaseController {

	private static final Logger logger = LoggerFactory.getLogger(PrintJobListController.class);

	private static final String MSG_HELD_JOBS = "PrintJobList.held-jobs";
	private static final String MSG_NO_JOBS = "PrintJobListController.no-jobs";

	private static final String MSG_INSUFFICIENT_CREDIT = "PrintJobListController.insufficient-credit";
	private static final String MSG_SCHEDULED = "PrintJobListController.scheduled";
	private static final String MSG_ERROR_RELEASING = "PrintJobListController.error-releasing";

	/**
	 * Constructor
	 */
	public PrintJobListController() {
	}

	@Override
	public String getPageName() {
		return "printjoblist.jsp";
	}

	@Override
	public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {

		// Logout is checked first, so it wins over print_all or a job selection sent in the same
		// request.
		if (request.getParameter("logout") != null) {

			performLogout(request);
			return getControllerStore().getIndexController();
		}

		if (request.getParameter("print_all") != null) {

			SharpDeviceSession session = getDeviceSession(request);
			// All held jobs for the user are released in one call, and only the single combined
			// status is reported.
			JobReleaseResponse result = getExtDevicesIntegrationAPI().releaseAllHeldPrints(session.getSystemDeviceId(), session.getCurrentLogin().getAuthenticatedUser());

			MessageController mc = getControllerStore().getMessageController();

			JobReleaseStatus status = result.status;

			if (status == JobReleaseStatus.NO_CREDIT) {
				// Each release-all message returns to this controller, not to the action page.
				mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_INSUFFICIENT_CREDIT), this);
			} else if (status == JobReleaseStatus.SUCCESS) {
				mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_SCHEDULED), this);
			} else {
				logger.error("Unexpected releaseHeldPrintEvent response");
				mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_ERROR_RELEASING), this);
			}

			return mc;
		}

		// otherwise a single held job was selected, show its action page
		String printJobId = request.getParameter("print_job_id");

		// Any request without logout or print_all ends here. If print_job_id is absent it is null,
		// and PrintJobActionController.setup then finds no job and sends the user back to this
		// list.
		PrintJobActionController pjac = getControllerStore().getPrintJobActionController();

		pjac.setupHeldJobDisplay(request, printJobId);
		return pjac;
	}

	@Override
	public BaseController setup(HttpServletRequest request, HttpServletResponse response) {

		ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
		SharpDeviceSession session = getDeviceSession(request);
		List<HeldPrintJob> heldPrintJobs = api.getHeldPrintJobs(session.getSystemDeviceId(), session.getCurrentLogin().getAuthenticatedUser(), 0, -1);

		BaseController target = null;
		// A null list and an empty list are handled the same way.
		if (heldPrintJobs != null && !heldPrintJobs.isEmpty()) {
			request.setAttribute("held_print_jobs", heldPrintJobs);
		} else {
			MessageController mc = getControllerStore().getMessageController();
			Set<ExtDeviceFunction> functions = getExtDevicesIntegrationAPI().getDeviceFunctions(session.getSystemDeviceId());
			BaseController returnPage = null;
			// For example, a set holding only RELEASE logs out and leads to the index. A
			// two-element set that includes RELEASE, or an empty set, leads to the copy-or-print
			// page.
			if (functions.size() == 1 && functions.contains(ExtDeviceFunction.RELEASE)) {
				performLogout(request);
				returnPage = getControllerStore().getIndexController();
			} else {
				returnPage = getControllerStore().getCopyOrPrintController();
			}
			// This overload takes a title, a body text and the controller to return to.
			mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_HELD_JOBS), 
					SharpMessageTranslator.xlateStringUsingRequest(request, MSG_NO_JOBS), returnPage);
			target = mc;
		}
		// The target is null when jobs were found, and the message controller otherwise.
		return target;
	}
}
