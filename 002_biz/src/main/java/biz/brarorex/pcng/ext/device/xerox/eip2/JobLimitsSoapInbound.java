/*
 * Decides, for a device's job-limits SOAP 1.2 client, whether a copy, fax or scan job may go
 * ahead. jobApproval reads the numeric deviceId query parameter from the current HTTP request and
 * parses the payload string. approveJobRequest then checks, in order, copy and colour
 * restrictions, whether the device function is tracked, whether an account must be chosen, the
 * available credit and the job cost. Approved jobs are recorded with the conv auth manager, and
 * scan jobs also post a progress event. The resulting ApprovalResponse becomes a Release or Reject
 * XML payload, with an optional informational screen whose text comes from message keys.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;
import biz.brarorex.pcng.ext.device.xerox.eip2.scan.XeroxScanJobInfo;
import biz.brarorex.pcng.util.Messages;

import com.papercut.device.web.scan.ScanJobProgressEvent;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.CopyJobDetails;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.JobDetails;
import com.papercut.server.lang.service.ServiceException;
import com.xerox.webservices.joblimitsdeviceclient._1.JobApprovalRequestType;
import com.xerox.webservices.joblimitsdeviceclient._1.JobApprovalResponseType;
import com.xerox.webservices.joblimitsdeviceclient._1.JobLimitsDeviceClientPort;
import com.xerox.webservices.joblimitsdeviceclient._1.VoidRequestType;
import com.xerox.webservices.joblimitsdeviceclient._1.VoidResponseType;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.ws.BindingType;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.soap.SOAPBinding;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean that is also the SOAP endpoint; state shared across calls is limited to the injected
 * collaborators, while per-request data comes only through the web-service context.
 */
@Service
@WebService(endpointInterface = "com.xerox.webservices.joblimitsdeviceclient._1.JobLimitsDeviceClientPort")
@BindingType(value = SOAPBinding.SOAP12HTTP_BINDING)
public class JobLimitsSoapInbound implements JobLimitsDeviceClientPort {

  private static final Logger logger = LoggerFactory.getLogger(JobLimitsSoapInbound.class);

  private final ExtDeviceAPI extDeviceAPI;

  private final XeroxConvAuthManager convAuthManager;
  private final EventBus eventBus;

  /**
   * Injected by the container; getMessageContext gives the context of the request being served,
   * which is how the deviceId query parameter is reached.
   */
  @Resource private WebServiceContext _wsContext;

  @Autowired
  public JobLimitsSoapInbound(
      ExtDeviceAPI extDeviceAPI, XeroxConvAuthManager convAuthManager, EventBus eventBus) {
    this.extDeviceAPI = extDeviceAPI;
    this.convAuthManager = convAuthManager;
    this.eventBus = eventBus;
  }

  private ServletContext getServletContext() {
    MessageContext msgCtx = _wsContext.getMessageContext();
    return (ServletContext) msgCtx.get(MessageContext.SERVLET_CONTEXT);
  }

  /**
   * Returns the HTTP request that carried the current SOAP message, taken from the message
   * context.
   */
  private HttpServletRequest getServletRequest() {
    MessageContext msgCtx = _wsContext.getMessageContext();
    return (HttpServletRequest) msgCtx.get(MessageContext.SERVLET_REQUEST);
  }

  /**
   * Web service operation; the change event is only logged.
   */
  @Override
  public VoidResponseType accountingLogChange(VoidRequestType changeRequest) {

    if (logger.isDebugEnabled()) {
      logger.debug("Receiving accounting log change event for Job Limits Server");
    }
    return null;
  }

  /**
   * The device id comes from the URL query, not the SOAP body, so a missing or bad id throws
   * before the payload is parsed; isSuccess alone chooses between the Release and Reject payloads.
   */
  @Override
  public JobApprovalResponseType jobApproval(JobApprovalRequestType request) {

    if (logger.isDebugEnabled()) {
      logger.debug("Receiving job approval event for Job Limits Server");
    }
    long deviceId = getDeviceIdFromRequestParam();

    ApprovalResponse approval = approveRequestString(deviceId, request);

    if (approval.isSuccess()) {
      return createApprovalResponse(approval);
    } else {
      return createRejectResponse(approval);
    }
  }

  /**
   * Any parse failure, including a missing parameter (null makes parseLong throw), is logged and
   * rethrown as ServiceException; "?deviceId=42" gives 42, while "abc" throws.
   */
  private long getDeviceIdFromRequestParam() {
    HttpServletRequest req = getServletRequest();
    String deviceIdStr = req.getParameter("deviceId");
    try {
      return Long.parseLong(deviceIdStr);
    } catch (Exception e) {
      logger.error("Missing/invalid deviceId parameter from Job Limits request: {}", deviceIdStr);
      throw new ServiceException("Missing/invalid deviceId parameter from request: " + deviceIdStr);
    }
  }

  @SuppressWarnings("boxing")
  private ApprovalResponse approveRequestString(long deviceId, JobApprovalRequestType request) {
    // The approval is decided first, and only then is the job recorded or the scan event posted,
    // so everything below depends on the returned response.
    String requestPayloadStr = request.getJobLimitsDeviceClientSchemaJobApprovalRequestPayload();

    logger.debug("request payload string = {}", requestPayloadStr);
    try {
      JobApprovalRequestPayload payload = new JobApprovalRequestPayload(requestPayloadStr);
      logger.debug("job approval request parsed: {}", payload);

      ApprovalResponse response = approveJobRequest(deviceId, payload);

      // If the job is approved then we will track the job locally and then later on
      // updates from the embedded job limits about status and done.
      if (response.isSuccess()) {
        // An account key is present only when the payload named a valid shared account and the job
        // reached the credit checks; otherwise, including untracked jobs, the manager takes the
        // account from the device's current session.
        if (response.getAccountKey() != null) {
          convAuthManager.setJobAccountInfoFromPayload(
              deviceId,
              payload.getJobId(),
              response.getCost(),
              payload.getUserName(),
              response.getAccountId(),
              response.getAccountKey());
        } else {
          convAuthManager.setJobAccountInfoFromCurrentSession(
              deviceId, payload.getJobId(), response.getCost());
        }
      }

      // Special handling for scan job to post the scan progress event
      if (payload.getJobType() == XeroxJobType.SCAN_JOB) {
        XeroxScanJobInfo scanJobInfo =
            new XeroxScanJobInfo(
                payload.getJobId(),
                deviceId,
                payload.getUserName(),
                response.getPageCount(),
                response.isSuccess());
        eventBus.post(new ScanJobProgressEvent(scanJobInfo));
      }
      return response;

    } catch (XeroxParseException e) {
      // A malformed payload is not rethrown; control falls through to the fallback response below.
      logger.debug("Failed to parse payload string: {}", e.getMessage());
    }

    // Fallback reports success, so the job is released, but with the UnexpectedError informational
    // screen, zero cost, zero pages and no account.
    return new ApprovalResponse(true, 0.0d, 0, null, null, "JobLimitsSoapInbound.UnexpectedError");
  }

  /**
   * Holds one approval decision; title and body are looked up from a message key, and both stay
   * null when no key is given.
   */
  private static class ApprovalResponse {
    private final boolean success;
    private String body;
    private String title;
    private final double cost;
    private final int pageCount;
    private final Long accountId;
    private final Long accountKey;

    // success True means the job is approved i.e. not rejected
    public ApprovalResponse(
        boolean success,
        double cost,
        int pageCount,
        @Nullable Long accountId,
        @Nullable Long accountKey,
        @Nullable String key,
        String... args) {
      this.success = success;
      this.cost = cost;
      this.pageCount = pageCount;
      this.accountId = accountId;
      this.accountKey = accountKey;
      // The key gets ".title" and ".body" appended, and args fill its placeholders; for example
      // "JobLimitsSoapInbound.NoCredit" with cost and credit strings gives the text of the
      // not-enough-credit screen.
      if (key != null) {
        this.title = Messages.getString(JobLimitsSoapInbound.class, null, key + ".title", args);
        this.body = Messages.getString(JobLimitsSoapInbound.class, null, key + ".body", args);
      }
    }

    public String getBody() {
      return body;
    }

    public String getTitle() {
      return title;
    }

    public boolean isSuccess() {
      return success;
    }

    public double getCost() {
      return cost;
    }

    public int getPageCount() {
      return pageCount;
    }

    public Long getAccountId() {
      return accountId;
    }

    public Long getAccountKey() {
      return accountKey;
    }
  }

  /**
   * Returns the first decision reached: restriction rejections, untracked approval,
   * must-choose-account rejection, unrestricted or failed-lookup approval, zero-cost approval,
   * then the credit comparison.
   */
  private ApprovalResponse approveJobRequest(long deviceId, JobApprovalRequestPayload payload) {
    String userName = payload.getUserName();
    List<JobDetails> jobDetails = payload.convertToJobDetails();
    // Total pages over all job details; it is reported in every response, including rejections.
    int pageCount = jobDetails.stream().mapToInt(JobDetails::getPages).sum();

    // Copy restrictions are checked before the tracking check, so they block copies even on
    // devices whose copier function is not tracked.
    if (payload.getJobType() == XeroxJobType.COPY_JOB) {
      boolean allowCopying = this.extDeviceAPI.allowCopying(deviceId, userName);
      if (!allowCopying) {
        logger.debug(
            "Do not approve job as copy job has been blocked entirely. For user: {} with job id: {}",
            userName,
            payload.getJobId());

        return new ApprovalResponse(
            false, 0.0d, pageCount, null, null, "JobLimitsSoapInbound.CopyRestriction");
      }
      boolean allowColorCopying = this.extDeviceAPI.allowColorCopying(deviceId, userName);
      if (!allowColorCopying) {
        // Only non-grayscale copy pages count, so a job with no colour pages passes even when
        // colour copying is blocked.
        Integer colorCopyPages = jobDetailsColorCopyPages(jobDetails);
        if (colorCopyPages > 0) {
          logger.debug(
              "Do not approve job as copy job has color and we have color restriction. For user: {} with job id: {}",
              userName,
              payload.getJobId());
          return new ApprovalResponse(
              false, 0.0d, pageCount, null, null, "JobLimitsSoapInbound.ColorRestriction");
        }
      }
    }

    // Jobs of device functions that aren't tracked are approved right away
    if (!trackingJobType(deviceId, payload.getJobType())) {
      // Untracked jobs carry no account key, so an approved untracked job is recorded from the
      // current session.
      logger.debug(
          "Not tracking this job of type {} from {} so approve it", payload.getJobType(), userName);
      return new ApprovalResponse(true, 0.0d, pageCount, null, null, null);
    }

    // Try to get the account info from the payload
    Optional<Long> accountKeyFromPayload =
        XeroxConvAuthManager.accountKeyStringToAccountKey(payload.getAccountName());
    Optional<Long> accountIdFromPayload =
        XeroxConvAuthManager.accountKeyStringToAccountId(payload.getAccountName());
    logger.debug(
        "Shared account from job limits payload: accountId: {}, accountKey: {}",
        accountIdFromPayload.map(Object::toString).orElse("no account id"),
        accountKeyFromPayload.map(Object::toString).orElse("no account key"));
    // Only a missing key triggers the session lookup; if the key parses but the id does not, the
    // id stays empty and the personal account is used.
    if (accountKeyFromPayload.isEmpty()) {

      // But if this is missing or invalid then use the previously set
      // shared account ID
      accountIdFromPayload = convAuthManager.getCurrentAccountId(deviceId);
      logger.debug(
          "Get acct id from current session instead of payload: {}",
          accountIdFromPayload.orElse(-1L));
    }
    Long sharedAccountId = accountIdFromPayload.orElse(null);
    // -1 also means no shared account; for example a session id of -1 becomes null here, selecting
    // the personal account.
    if (sharedAccountId != null && sharedAccountId == -1L) {
      sharedAccountId = null;
    }

    // If we used the personal account then make sure the current auth method
    // user is allowed to choose the personal account
    if (sharedAccountId == null) {
      logger.debug("Using personal account for job limits calculations");
      if (mustChooseAccount(userName, deviceId)) {
        logger.debug("User must choose a shared account so do not approve the job request");
        return new ApprovalResponse(
            false,
            0.0d,
            pageCount,
            sharedAccountId,
            accountKeyFromPayload.orElse(null),
            "JobLimitsSoapInbound.MustChooseAccount");
      }
    }

    // Locate the specific credit available based on the accountId
    Long accountKey = accountKeyFromPayload.orElse(null);
    // Used only in log messages: the localized personal-account label, or the shared account id as
    // text.
    String acctName =
        (sharedAccountId == null)
            ? Messages.getString(
                JobLimitsSoapInbound.class, (Locale) null, "AccountPrompt.personalAccount", new String[] {})
            : String.valueOf(sharedAccountId);

    double availableCredit = 0.0d;
    // A negative credit means the account is unrestricted, and a lookup failure also approves the
    // job, but with the UnexpectedError screen; both return zero cost.
    try {
      availableCredit = this.extDeviceAPI.getAvailableCredit(deviceId, userName, sharedAccountId);
      if (availableCredit < 0) {

        // A negative credit means there is no restriction, so approve the job
        logger.debug(
            "No restriction for user {} and acct {} so approve job {}",
            userName,
            acctName,
            payload.getJobId());
        return new ApprovalResponse(true, 0.0d, pageCount, sharedAccountId, accountKey, null);
      }
    } catch (Exception ex) {
      logger.error(
          "Unable to find the credit for user {} for job authorization - error: {}",
          userName,
          ex.getMessage());

      // Allow the job to pass in this case, rather than stopping it
      return new ApprovalResponse(
          true,
          0.0d,
          pageCount,
          sharedAccountId,
          accountKey,
          "JobLimitsSoapInbound.UnexpectedError");
    }

    // If the job cost is zero then the job can be approved right away
    double jobCost =
        this.extDeviceAPI.calculateJobCost(deviceId, userName, sharedAccountId, jobDetails);
    // Exact comparison with zero; a free job is approved with cost 0 and skips the tracked-jobs
    // deduction.
    if (jobCost == 0) {
      logger.debug(
          "Job cost is zero for user {} and acct {} so approve job {}",
          userName,
          acctName,
          payload.getJobId());
      return new ApprovalResponse(true, 0.0d, pageCount, sharedAccountId, accountKey, null);
    }

    // The cost of the current jobs being tracked is taken off the available credit
    double otherJobsCost =
        this.convAuthManager.getCostForAllCurrentJobs(deviceId, userName, sharedAccountId);

    String creditMsg = "";
    // The message is built only when debug logging is on, so no concatenation happens otherwise.
    if (logger.isDebugEnabled()) {
      creditMsg =
          "credit for user "
              + userName
              + " and acct "
              + acctName
              + " to approve job "
              + payload.getJobId()
              + " jobCost: "
              + jobCost
              + " otherJobsCost: "
              + otherJobsCost
              + " credit: "
              + availableCredit;
    }
    availableCredit = availableCredit - otherJobsCost;
    // The 0.0001 margin keeps rounding from rejecting an exact fit: credit 5.00 minus others 1.50
    // leaves 3.50, so a 3.50 job passes, while a 3.60 job is rejected showing cost 3.60 and credit
    // 3.50.
    if (availableCredit + 0.0001 < jobCost) {
      logger.debug("Not enough {}", creditMsg);

      // Do not approve this job
      String costStr = this.extDeviceAPI.formatCost(jobCost, Locale.getDefault());
      String creditStr = this.extDeviceAPI.formatBalance(availableCredit, Locale.getDefault());

      // When nothing is left, for example credit 2.00 minus others 2.50 gives -0.50, the
      // NoCreditAtAll screen shows only the job cost.
      if (availableCredit <= 0) {
        return new ApprovalResponse(
            false,
            jobCost,
            pageCount,
            sharedAccountId,
            accountKey,
            "JobLimitsSoapInbound.NoCreditAtAll",
            costStr);
      }
      return new ApprovalResponse(
          false,
          jobCost,
          pageCount,
          sharedAccountId,
          accountKey,
          "JobLimitsSoapInbound.NoCredit",
          costStr,
          creditStr);
    }
    logger.debug("Enough {}", creditMsg);
    // The approved response carries the job cost, which approveRequestString passes on when
    // recording the job.
    return new ApprovalResponse(true, jobCost, pageCount, sharedAccountId, accountKey, null);
  }

  /**
   * Sums pages of CopyJobDetails that are not grayscale; other detail types add nothing, and an
   * empty list gives 0.
   */
  private Integer jobDetailsColorCopyPages(List<JobDetails> jobDetails) {
    int numColorPages = 0;
    for (JobDetails jobDetail : jobDetails) {
      if (jobDetail instanceof CopyJobDetails) {
        CopyJobDetails copyJob = (CopyJobDetails) jobDetail;
        if (!copyJob.isGrayScale()) {
          numColorPages = numColorPages + copyJob.getPages();
        }
      }
    }
    return numColorPages;
  }

  /**
   * Maps copy, fax and scan to the copier, fax and scanner functions; any other job type counts as
   * untracked and is therefore approved without a credit check.
   */
  private boolean trackingJobType(long deviceId, XeroxJobType jobType) {
    Set<ExtDeviceFunction> functions = this.extDeviceAPI.getDeviceFunctions(deviceId);
    boolean contains;
    switch (jobType) {
      case COPY_JOB:
        contains = functions.contains(ExtDeviceFunction.COPIER);
        break;
      case FAX_JOB:
        contains = functions.contains(ExtDeviceFunction.FAX);
        break;
      case SCAN_JOB:
        contains = functions.contains(ExtDeviceFunction.SCANNER);
        break;
      default:
        contains = false;
        break;
    }
    return contains;
  }

  /**
   * An informational screen is added only when a title exists, which happens only when a message
   * key was given, as in the UnexpectedError approvals.
   */
  private JobApprovalResponseType createApprovalResponse(ApprovalResponse approval) {
    JobApprovalResponseType response = new JobApprovalResponseType();

    JobApprovalResponsePayload.ProceedState proceed =
        JobApprovalResponsePayload.ProceedState.Release;
    String token = "123456789abcdefg";

    JobApprovalResponsePayload.InformationalScreenInfo info = null;
    if (approval.getTitle() != null) {
      info =
          new JobApprovalResponsePayload.InformationalScreenInfo(
              approval.getTitle(), approval.getBody());
    }

    JobApprovalResponsePayload responsePayload =
        new JobApprovalResponsePayload(proceed, token, info);
    response.setJobLimitsDeviceClientSchemaJobApprovalResponsePayload(responsePayload.toXML());
    return response;
  }

  /**
   * Every rejecting path in approveJobRequest passes a message key, so the title and body shown on
   * the reject screen are always set here.
   */
  private JobApprovalResponseType createRejectResponse(ApprovalResponse approval) {
    JobApprovalResponseType response = new JobApprovalResponseType();

    JobApprovalResponsePayload.ProceedState proceed =
        JobApprovalResponsePayload.ProceedState.Reject;
    String token = "123456789abcdefg";

    JobApprovalResponsePayload.InformationalScreenInfo info =
        new JobApprovalResponsePayload.InformationalScreenInfo(
            approval.getTitle(), approval.getBody());
    JobApprovalResponsePayload responsePayload =
        new JobApprovalResponsePayload(proceed, token, info);
    response.setJobLimitsDeviceClientSchemaJobApprovalResponsePayload(responsePayload.toXML());
    return response;
  }

  /*
   * Return whether the user must choose a shared account before the job can be approved.
   */
  @SuppressWarnings("boxing")
  private boolean mustChooseAccount(String userName, long deviceId) {

    logger.debug("Check if must choose account for user {} on deviceId {}", userName, deviceId);
    if (this.convAuthManager.getDeviceConfigBoolean(deviceId, "ext-device.xerox.require-account-selection")) {
      logger.debug("Determine if must choose account by checking if shared account id set");
      return !convAuthManager.isSharedAccountIdSet(deviceId);
    }
    logger.debug("Determine if must choose account by checking if can charge to personal account");
    AccountSelectionOptions accSelOpts = extDeviceAPI.getUserAccountSelectionOptions(userName, deviceId);
    return accSelOpts != null && !accSelOpts.isPersonalAccountAllowed();
  }
}
