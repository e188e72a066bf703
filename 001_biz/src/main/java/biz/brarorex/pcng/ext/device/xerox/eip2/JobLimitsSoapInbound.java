package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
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

/**
 * This is the main web service that receives the job approval requests from the
 * Xerox device (via the Xerox Job Limits server). It connects to the common
 * <code>ExtDeviceIntegrationAPI</code> layer to determine if the release of the
 * job causes the user to go over their limit.
 */
@WebService(endpointInterface = "com.xerox.webservices.joblimitsdeviceclient._1.JobLimitsDeviceClientPort")
@BindingType(value = "http://java.sun.com/xml/ns/jaxws/2003/05/soap/bindings/HTTP/")
public class JobLimitsSoapInbound implements JobLimitsDeviceClientPort {

    private static final Log logger = LogFactory.getLog(JobLimitsSoapInbound.class);

    private ExtDeviceIntegrationAPI _extDeviceAPI;
    private XeroxConvAuthManager _convAuthManager;

    @Resource
    private WebServiceContext _wsContext;

    /**
     * Get the current servlet context.
     * 
     * @return the ServletContext
     */
    private ServletContext getServletContext() {
        MessageContext msgCtx = _wsContext.getMessageContext();
        return (ServletContext) msgCtx.get(MessageContext.SERVLET_CONTEXT);
    }

    private HttpServletRequest getServletRequest() {
        MessageContext msgCtx = _wsContext.getMessageContext();
        return (HttpServletRequest) msgCtx.get(MessageContext.SERVLET_REQUEST);
    }

    /**
     * Ensures that the main classes are initialised.
     */
    private synchronized void initIfRequired() {
        if (_extDeviceAPI == null) {
            ApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
            _extDeviceAPI = (ExtDeviceIntegrationAPI) ctx.getBean("extDeviceIntegrationAPI");
            _convAuthManager = (XeroxConvAuthManager) ctx.getBean("xeroxConvAuthManager");
        }
    }

    /**
     * Receives accounting log change events from the Job Limits Server.
     * Currently only logs the event.
     */
    public VoidResponseType accountingLogChange(VoidRequestType parameters) {
        initIfRequired();
        if (logger.isDebugEnabled()) {
            logger.debug("Receiving accounting log change event for Job Limits Server");
        }

        // TODO: delete tracked print job
        return null;
    }

    /**
     * This method allows PaperCut to respond to requests as to whether a
     * particular job can be released.
     */
    public JobApprovalResponseType jobApproval(JobApprovalRequestType parameters) {
        initIfRequired();
        if (logger.isDebugEnabled()) {
            logger.debug("Receiving job approval event for Job Limits Server");
        }

        long deviceId = getDeviceIdFromRequestParam();
        ApprovalResponse approval = approveRequestString(deviceId, parameters);
        if (approval.isSuccess()) {
            return createApprovalResponse(approval);
        } else {
            return createRejectResponse(approval);
        }
    }

    /**
     * Get the PaperCut device the request is for, taken from the
     * "deviceId" request parameter.
     * 
     * @return the papercut deviceId from the request
     */
    private long getDeviceIdFromRequestParam() {
        HttpServletRequest req = getServletRequest();
        String deviceIdStr = req.getParameter("deviceId");
        try {
            return Long.parseLong(deviceIdStr);
        } catch (Exception e) {
            logger.error("Missing/invalid deviceId parameter from Job Limits request: " + deviceIdStr);
            throw new ServiceException("Missing/invalid deviceId parameter from request: " + deviceIdStr);
        }
    }

    /**
     * Parse the payload string from the request and run the approval
     * logic on it.
     * 
     * @param parameters
     *            the job approval XML
     * @return the approval outcome
     */
    private ApprovalResponse approveRequestString(long deviceId, JobApprovalRequestType parameters) {

        String requestPayloadStr = parameters.getJobLimitsDeviceClientSchemaJobApprovalRequestPayload();
        logger.debug("request payload string = " + requestPayloadStr);

        JobApprovalRequestPayload payload = null;
        try {
            payload = new JobApprovalRequestPayload(requestPayloadStr);
            logger.debug("job approval request parsed: " + payload);
            ApprovalResponse response = approveJobRequest(deviceId, payload);
            if (response.isSuccess()) {
                // update active job accountingInfo (for cost calculation when
                // the job is deducted upon completion)
                _convAuthManager.setJobAccountInfoFromCurrentSession(deviceId, payload.getJobId(), response.getCost());
            }
            return response;
        } catch (XeroxParseException exception) {
            logger.debug("Failed to parse payload string: " + exception.getMessage());
            // TODO: return error response instead??
            return new ApprovalResponse(true, 0.0D, "JobLimitsSoapInbound.UnexpectedError");
        }
    }

    /**
     * Contains information on the details for the Xerox Job Limit Server to
     * respond back to the device to allow the job to be released or rejected.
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

    /**
     * Determine if the job request can be allowed or not. This
     * method contains the core logic for Job Approval.
     */
    private ApprovalResponse approveJobRequest(long deviceId, JobApprovalRequestPayload payload) {
        String userName = payload.getUserName();
        List<ExtDeviceIntegrationAPI.JobDetails> jobDetails = payload.convertToJobDetails();

        // Handle copy job. Reject if we have a color copy job and color
        // copy restriction in devices config panel.
        if (payload.getJobType() == XeroxJobType.COPY_JOB) {
            boolean allowColorCopying = _extDeviceAPI.allowColorCopying(deviceId, userName);
            if (!allowColorCopying) {
                Integer colorCopyPages = jobDetailsColorCopyPages(jobDetails);
                if (colorCopyPages > 0) {
                    logger.debug("Do not approve job as copy job has color and we have color restriction. " +
                            "For user: " + userName + " with job id: " + payload.getJobId());
                    return new ApprovalResponse(false, 0.0D, "JobLimitsSoapInbound.ColorRestriction");
                }
            }
        }

        if (!trackingJobType(deviceId, payload.getJobType())) {
            logger.debug("Not tracking this job of type " + payload.getJobType() + " from " + userName + " so approve it");
            return new ApprovalResponse(true, 0.0D, null);
        }

        Long sharedAccountId = _convAuthManager.getCurrentAccountId(deviceId);
        if (sharedAccountId != null && sharedAccountId < 0) {
            // don't have appropriate session for shared account
            logger.debug("Don't have appropriate session for shared account");
            sharedAccountId = null;
        }

        if (sharedAccountId == null && mustChooseAccount(userName, deviceId)) {
            logger.debug("User must choose account so do not approve the job request");
            return new ApprovalResponse(false, 0.0D, "JobLimitsSoapInbound.MustChooseAccount");
        }

        // get the appropriate user credit
        String acctName = sharedAccountId == null ? PersonalOrSharedEnum.PERSONAL.toString() : String.valueOf(sharedAccountId);
        double availableCredit = _extDeviceAPI.getAvailableCredit(deviceId, userName, sharedAccountId);
        if (availableCredit < 0) {
            logger.debug("No restriction for user " + userName + " and acct " + acctName + " so approve job:" + payload.getJobId());
            return new ApprovalResponse(true, 0.0D, null);
        }

        double jobCost = _extDeviceAPI.calculateJobCost(deviceId, userName, sharedAccountId, jobDetails);
        if (jobCost == 0d) {
            logger.debug("Job cost is zero for user " + userName + " and acct " + acctName + " so approve job:" + payload.getJobId());
            return new ApprovalResponse(true, 0.0D, null);
        }

        // get total of cost for current jobs
        double otherJobsCost = _convAuthManager.getCostForAllCurrentJobs(deviceId, sharedAccountId);

        String creditMsg = "";
        if (logger.isDebugEnabled()) {
            creditMsg = "credit for user " + userName + " and acct " + acctName + " to approve job " + payload.getJobId() + " jobCost: " + jobCost + " otherJobsCost: " + otherJobsCost + " credit: " + availableCredit;
        }
        availableCredit -= otherJobsCost;

        if (availableCredit + 0.0001 < jobCost) {
            logger.debug("Not enough " + creditMsg);
            String costStr = _extDeviceAPI.formatCost(jobCost);
            String creditStr = _extDeviceAPI.formatBalance(availableCredit);
            if (availableCredit <= 0d) {
                return new ApprovalResponse(false, jobCost, "JobLimitsSoapInbound.NoCreditAtAll", costStr);
            } else {
                return new ApprovalResponse(false, jobCost, "JobLimitsSoapInbound.NoCredit", costStr, creditStr);
            }
        }
        logger.debug("Enough " + creditMsg);
        return new ApprovalResponse(true, jobCost, null);
    }

    private Integer jobDetailsColorCopyPages(List<ExtDeviceIntegrationAPI.JobDetails> jobDetails) {
        int numColorPages = 0;
        for (ExtDeviceIntegrationAPI.JobDetails jobDetail : jobDetails) {
            if (jobDetail instanceof ExtDeviceIntegrationAPI.CopyDetails) {
                ExtDeviceIntegrationAPI.CopyDetails copyJob = (ExtDeviceIntegrationAPI.CopyDetails) jobDetail;
                if (!copyJob.isGrayScale()) {
                    numColorPages += copyJob.getPages();
                }
            }
        }
        return numColorPages;
    }

    /**
     * Determine if this is a job type that we need to check or not, based on
     * the functions tracked for the device.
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

    /**
     * Build the success Approval Response description for the Xerox inbound web
     * service.
     */
    private JobApprovalResponseType createApprovalResponse(ApprovalResponse approval) {
        JobApprovalResponseType response = new JobApprovalResponseType();
        JobApprovalResponsePayload.ProceedState proceed = JobApprovalResponsePayload.ProceedState.Release;
        String token = "123456789abcdefg"; // don't need token
        JobApprovalResponsePayload.InformationalScreenInfo info = null;
        if (approval.getTitle() != null) {
            info = new JobApprovalResponsePayload.InformationalScreenInfo(approval.getTitle(), approval.getBody());
        }
        JobApprovalResponsePayload responsePayload = new JobApprovalResponsePayload(proceed, token, info);
        response.setJobLimitsDeviceClientSchemaJobApprovalResponsePayload(responsePayload.toXML());
        return response;
    }

    /**
     * Build the reject with message description for the Xerox inbound web
     * service.
     */
    private JobApprovalResponseType createRejectResponse(ApprovalResponse approval) {
        JobApprovalResponseType response = new JobApprovalResponseType();
        JobApprovalResponsePayload.ProceedState proceed = JobApprovalResponsePayload.ProceedState.Reject;
        String token = "123456789abcdefg"; // don't need token
        JobApprovalResponsePayload.InformationalScreenInfo info = new JobApprovalResponsePayload.InformationalScreenInfo(approval.getTitle(), approval.getBody());
        JobApprovalResponsePayload responsePayload = new JobApprovalResponsePayload(proceed, token, info);
        response.setJobLimitsDeviceClientSchemaJobApprovalResponsePayload(responsePayload.toXML());
        return response;
    }

    /**
     * Determine if the user must choose the account to charge for the job, or
     * if it's ok.
     * 
     * If the "require account selection" option is set, then the
     * account must be chosen that session. Otherwise, the account must be
     * chosen if the personal account is not chargeable.
     */
    private boolean mustChooseAccount(String userName, long deviceId) {
        logger.debug("Check if must choose account for user " + userName + " on deviceId " + deviceId);
        if (_convAuthManager.getDeviceConfigBoolean(deviceId, "ext-device.xerox.require-account-selection")) {
            logger.debug("Determine if must choose account by checking if shared account id set");
            return !_convAuthManager.isSharedAccountIdSet(deviceId);
        } else {
            logger.debug("Determine if must choose account by checking if can charge to personal account");
            ExtDeviceIntegrationAPI.AccountSelectionOptions accSelOpts = _extDeviceAPI.getUserAccountSelectionOptions(userName);
            return accSelOpts != null && !accSelOpts.isChargePersonal();
        }
    }

}
