/*
 * Handles the page for one held print job. PrintJobListController stores the chosen job id on the
 * request through setupHeldJobDisplay. setup then looks that id up among the authenticated user's
 * held jobs and publishes the job as "selected_held_job". processRequest cancels or releases the
 * job and reports the outcome through the shared MessageController, which returns to the print job
 * list. State passes only through request attributes, so setupHeldJobDisplay must be called on the
 * request before setup reads it.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import com.papercut.server.lang.ext.device.HeldPrintJob;
import com.papercut.server.lang.ext.device.JobReleaseResponse;
import com.papercut.server.lang.ext.device.JobReleaseStatus;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintJobActionController extends BaseController {

	private static final Logger logger = LoggerFactory.getLogger(PrintJobActionController.class);

	/**
	 * Each key is resolved per request by SharpMessageTranslator.xlateStringUsingRequest, which
	 * reads the translator stored in the "message_translator" request attribute.
	 */
	private static final String MSG_JOB_CANCELLED = "PrintJobActionController.job-cancelled";
	private static final String MSG_ERROR_CANCELLING = "PrintJobActionController.error-cancelling";
	private static final String MSG_INSUFFICIENT_CREDIT = "PrintJobActionController.insufficient-credit";
	private static final String MSG_SCHEDULED = "PrintJobActionController.scheduled";
	private static final String MSG_ERROR_RELEASING = "PrintJobActionController.error-releasing";

	/**
	 * Constructor
	 */
	public PrintJobActionController() {
	}

	@Override
	public String getPageName() {
		return "printjobaction.jsp";
	}

	@Override
	public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {

		// "back" is checked before the action parameters, so no cancel or release happens when it
		// is sent together with them.
		if (request.getParameter("back") != null) {
			return getControllerStore().getPrintJobListController();
		}

		ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
		SharpDeviceSession session = getDeviceSession(request);

		BaseController target = null;
		MessageController mc = getControllerStore().getMessageController();

		// The method can be called by either pressing cancel_job button or print_job button
		if (request.getParameter("cancel_job") != null) {

			// The parameter's value is the job event id itself, not just a flag that the button
			// was pressed.
			String jobEventId = request.getParameter("cancel_job");
			try {
				// A cancel is issued only for an id found in the authenticated user's held job
				// list. Any other id throws here and is handled by the catch below, so it ends in
				// the same error message as a failed cancel.
				if (!isHeldJobOfCurrentUser(api, session, jobEventId)) {
					throw new IllegalArgumentException("Held print job not found for user: " + jobEventId);
				}
				api.cancelHeldPrintEvent(jobEventId);
				mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_JOB_CANCELLED), getControllerStore().getPrintJobListController());
				target = mc;
			} catch (Exception e) {
				logger.error("Unable to cancel job: {}", jobEventId, e);
				mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_ERROR_CANCELLING), getControllerStore().getPrintJobListController());
				target = mc;
			}
		} else if (request.getParameter("print_job") != null) {

			String jobEventId = request.getParameter("print_job");

			// The release is made for the session's authenticated user on this device, and only
			// the returned status decides which message is shown.
			JobReleaseResponse result = api.releaseHeldPrintEvent(session.getSystemDeviceId(), session.getCurrentLogin().getAuthenticatedUser(), jobEventId);

			JobReleaseStatus status = result.status;
			if (status == JobReleaseStatus.NO_CREDIT) {
				mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_INSUFFICIENT_CREDIT), getControllerStore().getPrintJobListController());
				target = mc;
			} else if (status == JobReleaseStatus.SUCCESS) {
				mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_SCHEDULED), getControllerStore().getPrintJobListController());
				target = mc;
			} else {
				logger.error("Unexpected releaseHeldPrintEvent response");
				mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_ERROR_RELEASING), getControllerStore().getPrintJobListController());
				target = mc;
			}
		} else {
			// With neither action parameter present, nothing is changed and the list page becomes
			// the target.
			logger.error("Unexpected request");
			target = getControllerStore().getPrintJobListController();
		}
		return target;
	}

	@Override
	public BaseController setup(HttpServletRequest request, HttpServletResponse response) {

		ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
		SharpDeviceSession session = getDeviceSession(request);
		// The held jobs are fetched again on every setup, so an id that is no longer held for this
		// user is not found.
		List<HeldPrintJob> heldPrintJobs = api.getHeldPrintJobs(session.getSystemDeviceId(), session.getCurrentLogin().getAuthenticatedUser(), 0, -1);

		// This attribute is set by setupHeldJobDisplay. When it is absent the value is null, and
		// StringUtils.equals then matches only a job whose id is also null.
		String selectedJobId = (String) request.getAttribute("selected_held_job_id");

		HeldPrintJob selectedJob = null;

		// The first job with a matching id is used, and the loop stops there.
		for (HeldPrintJob heldPrintJob : heldPrintJobs) {
			if (StringUtils.equals(heldPrintJob.getJobEventId(), selectedJobId)) {
				selectedJob = heldPrintJob;
				break;
			}
		}

		BaseController target = null;

		// target stays null when the job is found, and points to the list controller when it is
		// not.
		if (selectedJob == null) {
			logger.error("Unable to find held print job: {}", selectedJobId);
			target = getControllerStore().getPrintJobListController();
		} else {
			request.setAttribute("selected_held_job", selectedJob);
		}

		return target;
	}

	/**
	 * Returns true only when jobEventId equals the id of a job in the list fetched for the
	 * session's authenticated user. A null list or a null id gives false.
	 */
	private boolean isHeldJobOfCurrentUser(ExtDeviceIntegrationAPI api, SharpDeviceSession session, String jobEventId) {
		List<HeldPrintJob> heldPrintJobs = api.getHeldPrintJobs(session.getSystemDeviceId(), session.getCurrentLogin().getAuthenticatedUser(), 0, -1);
		if (heldPrintJobs == null || jobEventId == null) {
			return false;
		}
		for (HeldPrintJob heldPrintJob : heldPrintJobs) {
			if (StringUtils.equals(heldPrintJob.getJobEventId(), jobEventId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Store the selected job id in the request so that setup() can determine the selected job.
	 * 
	 * @param heldJobId Id of the job
	 */
	public void setupHeldJobDisplay(HttpServletRequest request, String heldJobId) {
		// This overwrites any id set earlier on the same request.
		request.setAttribute("selected_held_job_id", heldJobId);
	}
}
