/*
 * Answers SOAP job-approval calls from a device by deciding whether a copy, fax or scan job may
 * start, given the user's credit. jobApproval fetches two Spring beans on first use, reads the
 * device id from the HTTP query, parses the payload, runs the credit checks in approveJobRequest
 * and turns the outcome into a Release or Reject payload. When a job is approved, its id and cost
 * are passed to the conversation-auth manager, whose total for current jobs is subtracted from the
 * credit in later checks on the same device and account.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.xerox.XeroxJobType;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;
import biz.brarorex.pcng.service.impl.ServiceException;
import biz.brarorex.pcng.util.Messages;

import com.xerox.webservices.joblimitsdeviceclient._1.JobApprovalRequestType;
import com.xerox.webservices.joblimitsdeviceclient._1.JobApprovalResponseType;
import com.xerox.webservices.joblimitsdeviceclient._1.JobLimitsDeviceClientPort;
import com.xerox.webservices.joblimitsdeviceclient._1.VoidRequestType;
import com.xerox.webservices.joblimitsdeviceclient._1.VoidResponseType;

import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.BindingType;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/*
 * Handles the soap/xml requests when the Xerox device is set up to send job limits approval
 * requests to PaperCut. When a job request starts on the device, PaperCut can reject the job
 * if the user doesn't have enough credit to pay for the job. Better to reject at the beginning
 * than at the end.
 */
@WebService(endpointInterface = "com.xerox.webservices.joblimitsdeviceclient._1.JobLimitsDeviceClientPort")
@BindingType(value = "http://java.sun.com/xml/ns/jaxws/2003/05/soap/bindings/HTTP/")
public class JobLimitsSoapInbound implements JobLimitsDeviceClientPort {

	private static final Log logger = LogFactory.getLog(JobLimitsSoapInbound.class);

	/**
	 * This field and _convAuthManager stay null until initIfRequired runs, and both public entry
	 * points call it first.
	 */
	private ExtDeviceIntegrationAPI _extDeviceAPI;
	
	private XeroxConvAuthManager _convAuthManager;

	/**
	 * Injected by the JAX-WS runtime; its message context belongs to the request being served,
	 * which is how the servlet objects below are reached.
	 */
	@Resource
	private WebServiceContext _wsContext;
	
	private ServletContext getServletContext() {
		MessageContext msgCtx = _wsContext.getMessageContext();
		return (ServletContext) msgCtx.get(MessageContext.SERVLET_CONTEXT);
	}

	private HttpServletRequest getServletRequest() {
		MessageContext msgCtx = _wsContext.getMessageContext();
		return (HttpServletRequest)msgCtx.get(MessageContext.SERVLET_REQUEST);
	}

	/**
	 * Synchronized so that concurrent first requests don't both look up the beans; the null check
	 * on _extDeviceAPI covers both fields because they are set together.
	 */
	private synchronized void initIfRequired() {
		if (_extDeviceAPI == null) {
			ApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
			_extDeviceAPI = (ExtDeviceIntegrationAPI) ctx.getBean("extDeviceIntegrationAPI");
			_convAuthManager = (XeroxConvAuthManager)ctx.getBean("xeroxConvAuthManager");
		}
	}

	public VoidResponseType accountingLogChange(VoidRequestType request) {
		initIfRequired();

		if (logger.isDebugEnabled()) {
			logger.debug("Receiving accounting log change event for Job Limits Server");
		}

		return null;
	}

	public JobApprovalResponseType jobApproval(JobApprovalRequestType request) {
		initIfRequired();

		if (logger.isDebugEnabled()) {
			logger.debug("Receiving job approval event for Job Limits Server");
		}

		// Throws ServiceException when the query parameter is absent or isn't a long, so no
		// approval is attempted without a device.
		long deviceId = getDeviceIdFromRequestParam();
		ApprovalResponse approval = approveRequestString(deviceId, request);
		// A failed approval becomes a Reject carrying its message as screen info; a success
		// becomes a Release, with screen info only if a message key was given.
		if (approval.isSuccess()) {
			return createApprovalResponse(approval);
		} else {
			return createRejectResponse(approval);
		}
	}

	private long getDeviceIdFromRequestParam() {
		HttpServletRequest req = getServletRequest();
		String s = req.getParameter("deviceId");
		// Catching Exception covers both a null parameter and non-numeric text such as "abc", and
		// both are reported the same way.
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			logger.error("Missing/invalid deviceId parameter from Job Limits request: " + s);
			throw new ServiceException("Missing/invalid deviceId parameter from request: " + s);
		}
	}

	private ApprovalResponse approveRequestString(long deviceId, JobApprovalRequestType request) {
		String requestPayloadStr = request.getJobLimitsDeviceClientSchemaJobApprovalRequestPayload();
		
		logger.debug("request payload string = " + requestPayloadStr);
		
		JobApprovalRequestPayload payload = null;
		try {
			payload = new JobApprovalRequestPayload(requestPayloadStr);
			logger.debug("job approval request parsed: " + payload);
			
			ApprovalResponse response = approveJobRequest(deviceId, payload);
			// Only approved jobs reach setJobAccountInfoFromCurrentSession, with the payload's job
			// id and the computed cost.
			if (response.isSuccess()) {
				_convAuthManager.setJobAccountInfoFromCurrentSession(deviceId, payload.getJobId(), response.getCost());
			}
			
			return response;
		} catch (XeroxParseException e) {
			logger.debug("Failed to parse payload string: " + e.getMessage());
			// we are not able to understand the request, best approve it.
			return new ApprovalResponse(true, 0.0, "JobLimitsSoapInbound.UnexpectedError");
		}
	}

	/**
	 * Outcome of one approval decision. When a key is given, the title and body are resolved from
	 * the key plus ".title" or ".body", with args substituted; with a null key both stay null,
	 * which createApprovalResponse treats as no screen info.
	 */
	private static class ApprovalResponse {
		
		private boolean _success;
		private String _body;
		private String _title;
		private double _cost;
		
		public ApprovalResponse(boolean success, double cost, String key, String... args) {
			_success = success;
			_cost = cost;
			if (key != null) {
				_title = Messages.getString(JobLimitsSoapInbound.class, null, key + ".title", args);
				_body = Messages.getString(JobLimitsSoapInbound.class, null, key + ".body", args);				
			}
		}
		
		public String getBody() {
			return _body;
		}
		
		public String getTitle() {
			return _title;
		}
		
		public boolean isSuccess() {
			return _success;
		}
		
		public double getCost() {
			return _cost;
		}
	}

	private ApprovalResponse approveJobRequest(long deviceId, JobApprovalRequestPayload payload) {

		String userName = payload.getUserName();

		// Job types the device isn't configured to charge for, or that aren't copy, fax or scan,
		// are released at no cost.
		if (!trackingJobType(deviceId, payload.getJobType())) {
			logger.debug("Not tracking this job of type " + payload.getJobType() + " from " + userName
					+ " so approve it");
			return new ApprovalResponse(true, 0.0, null);
		}
		
		Long sharedAccountId = _convAuthManager.getCurrentAccountId(deviceId);
		// A negative account id from the session is treated like having no shared account, so the
		// personal-account checks below apply.
		if (sharedAccountId != null && sharedAccountId < 0) {
			logger.debug("Don't have appropriate session for shared account");
			sharedAccountId = null;
		}

		// Rejected only when no shared account is in effect and the user's selection options
		// require choosing one.
		if (sharedAccountId == null && mustChooseAccount(userName)) {
			logger.debug("User must choose account so do not approve the job request");
			return new ApprovalResponse(false, 0.0, "JobLimitsSoapInbound.MustChooseAccount");
		}

		String acctName = (sharedAccountId == null) ? PersonalOrSharedEnum.PERSONAL.toString() : String
				.valueOf(sharedAccountId);

		double availableCredit = _extDeviceAPI.getAvailableCredit(deviceId, userName, sharedAccountId);
		// A negative credit value is read as unrestricted, so for example -1 approves the job at
		// zero cost without pricing it.
		if (availableCredit < 0) {
			logger.debug("No restriction for user " + userName + " and acct " + acctName + " so approve job:"
					+ payload.getJobId());
			return new ApprovalResponse(true, 0.0, null);
		}

		List<ExtDeviceIntegrationAPI.JobDetails> jobDetails = payload.convertToJobDetails();
		double jobCost = _extDeviceAPI.calculateJobCost(deviceId, userName, sharedAccountId, jobDetails);
		if (jobCost == 0) {
			logger.debug("Job cost is zero for user " + userName + " and acct " + acctName + " so approve job:"
					+ payload.getJobId());
			return new ApprovalResponse(true, 0.0, null);
		}

		// The cost of the other current jobs on this device and account is subtracted first, so
		// the same balance isn't counted twice.
		double otherJobsCost = _convAuthManager.getCostForAllCurrentJobs(deviceId, sharedAccountId);

		String creditMsg = "";
		// Built only for debug logging; with debug off it stays empty and the debug calls below
		// print nothing.
		if (logger.isDebugEnabled()) {
			creditMsg = "credit for user " + userName + " and acct " + acctName + " to approve job "
					+ payload.getJobId() + " jobCost: " + jobCost + " otherJobsCost: " + otherJobsCost + " credit: "
					+ availableCredit;
		}
		availableCredit -= otherJobsCost;
		// The 0.0001 tolerance absorbs floating-point error: credit 5.00 and cost 5.00004 pass
		// because 5.0001 is not below 5.00004, while a cost of 5.01 is rejected. The rejection
		// reports the balance left after other jobs.
		if (availableCredit + .0001 < jobCost) {
			logger.debug("Not enough " + creditMsg);

			String costStr = _extDeviceAPI.formatCost(jobCost);
			String creditStr = _extDeviceAPI.formatBalance(availableCredit);
			return new ApprovalResponse(false, jobCost, "JobLimitsSoapInbound.NoCredit", costStr, creditStr);

		} else {
			logger.debug("Enough " + creditMsg);
			return new ApprovalResponse(true, jobCost, null);
		}
	}

	/**
	 * Maps each job type to the device function that must be enabled for it; any other type
	 * returns false.
	 */
	private boolean trackingJobType(long deviceId, XeroxJobType jobType) {
		Set<ExtDeviceFunction> functions = _extDeviceAPI.getDeviceFunctions(deviceId);

		switch (jobType) {
		case COPY_JOB:
			return functions.contains(ExtDeviceFunction.COPIER);
		case FAX_JOB:
			return functions.contains(ExtDeviceFunction.FAX);
		case SCAN_JOB:
			return functions.contains(ExtDeviceFunction.SCANNER);
		default:
			return false;
		}
	}

	private JobApprovalResponseType createApprovalResponse(ApprovalResponse approval) {
		JobApprovalResponseType response = new JobApprovalResponseType();

		JobApprovalResponsePayload.ProceedState proceed = JobApprovalResponsePayload.ProceedState.Release;
		// The same fixed 16-character token is sent in both Release and Reject payloads.
		String token = "123456789abcdefg";
		JobApprovalResponsePayload.InformationalScreenInfo info = null;
		if (approval.getTitle() != null) {
			info = new JobApprovalResponsePayload.InformationalScreenInfo(approval.getTitle(), approval.getBody());
		}
		JobApprovalResponsePayload responsePayload = new JobApprovalResponsePayload(proceed, token, info);
		response.setJobLimitsDeviceClientSchemaJobApprovalResponsePayload(responsePayload.toXML());
		return response;
	}

	private JobApprovalResponseType createRejectResponse(ApprovalResponse approval) {
		JobApprovalResponseType response = new JobApprovalResponseType();

		JobApprovalResponsePayload.ProceedState proceed = JobApprovalResponsePayload.ProceedState.Reject;
		String token = "123456789abcdefg";

		// A reject always carries screen info, because every failing ApprovalResponse is built
		// with a message key.
		JobApprovalResponsePayload.InformationalScreenInfo info = new JobApprovalResponsePayload.InformationalScreenInfo(
				approval.getTitle(), approval.getBody());
		JobApprovalResponsePayload responsePayload = new JobApprovalResponsePayload(proceed, token, info);
		response.setJobLimitsDeviceClientSchemaJobApprovalResponsePayload(responsePayload.toXML());
		return response;
	}

	/**
	 * True only when options exist, neither an auto-charge nor a default shared account is set,
	 * and charging the personal account isn't allowed; null options mean the user need not choose.
	 */
	private boolean mustChooseAccount(String userName) {

		ExtDeviceIntegrationAPI.AccountSelectionOptions accSelOpts = _extDeviceAPI.getUserAccountSelectionOptions(userName);

		boolean noSharedAcctSet = false;
		if (accSelOpts != null) {
			noSharedAcctSet = (accSelOpts.getAutoChargeToSharedAccount() == null)
					&& (accSelOpts.getDefaultSharedAccount() == null);
		}

		return noSharedAcctSet && (accSelOpts != null) && (!accSelOpts.isChargePersonal());
	}
}
