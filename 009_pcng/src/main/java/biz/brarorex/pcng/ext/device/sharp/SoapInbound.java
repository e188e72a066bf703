/*
 * Receives the SOAP calls that Sharp OSA devices make into the server and turns them into calls on
 * a SharpManager obtained from the servlet context. hello builds a SharpDeviceSession from the
 * device's registration data and passes it to handleDeviceBoot. authenticate, authorize, event and
 * getUserInfo each look a session up by the device UUID their request carries, and work from the
 * ACL, limits and generic data stored on it. event maps job-completion, logout and system-error
 * notifications onto endJob, endPrintJob, updateJob, handleLogout and updateDeviceStatus, while
 * authorize returns the limits the device should apply to a job. Each of these five calls renames
 * the current thread for its duration and rethrows any failure as an ApplicationException; the
 * remaining operations only log and return null.
 */
package biz.brarorex.pcng.ext.device.sharp;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.JobDetails;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.util.tuple.Pair;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.WebServiceContext;

import jp.sc.schemas.mfp.osa_1_1.Alive;
import jp.sc.schemas.mfp.osa_1_1.AliveResponse;
import jp.sc.schemas.mfp.osa_1_1.Authenticate;
import jp.sc.schemas.mfp.osa_1_1.AuthenticateResponse;
import jp.sc.schemas.mfp.osa_1_1.Authorize;
import jp.sc.schemas.mfp.osa_1_1.AuthorizeEx;
import jp.sc.schemas.mfp.osa_1_1.AuthorizeExResponse;
import jp.sc.schemas.mfp.osa_1_1.AuthorizeResponse;
import jp.sc.schemas.mfp.osa_1_1.CREDENTIALSTYPE;
import jp.sc.schemas.mfp.osa_1_1.CancelJob;
import jp.sc.schemas.mfp.osa_1_1.CancelJobResponse;
import jp.sc.schemas.mfp.osa_1_1.CloseJob;
import jp.sc.schemas.mfp.osa_1_1.CloseJobResponse;
import jp.sc.schemas.mfp.osa_1_1.CreateJob;
import jp.sc.schemas.mfp.osa_1_1.CreateJobResponse;
import jp.sc.schemas.mfp.osa_1_1.DETAILSONJOBCOMPLETEDTYPE;
import jp.sc.schemas.mfp.osa_1_1.DETAILSONJOBSTARTEDTYPE;
import jp.sc.schemas.mfp.osa_1_1.DETAILSONSYSTEMERRORTYPE;
import jp.sc.schemas.mfp.osa_1_1.DETAILSONUSERLOGOUTTYPE;
import jp.sc.schemas.mfp.osa_1_1.EJOBSTATUSTYPE;
import jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE;
import jp.sc.schemas.mfp.osa_1_1.EOSAERRORSEVERITYTYPE;
import jp.sc.schemas.mfp.osa_1_1.ERRORTYPE;
import jp.sc.schemas.mfp.osa_1_1.EnableDevice;
import jp.sc.schemas.mfp.osa_1_1.EnableDeviceResponse;
import jp.sc.schemas.mfp.osa_1_1.Event;
import jp.sc.schemas.mfp.osa_1_1.EventResponse;
import jp.sc.schemas.mfp.osa_1_1.ExecuteJob;
import jp.sc.schemas.mfp.osa_1_1.ExecuteJobResponse;
import jp.sc.schemas.mfp.osa_1_1.GetDeviceSettings;
import jp.sc.schemas.mfp.osa_1_1.GetDeviceSettingsResponse;
import jp.sc.schemas.mfp.osa_1_1.GetJobResults;
import jp.sc.schemas.mfp.osa_1_1.GetJobResultsResponse;
import jp.sc.schemas.mfp.osa_1_1.GetJobSettableElements;
import jp.sc.schemas.mfp.osa_1_1.GetJobSettableElementsResponse;
import jp.sc.schemas.mfp.osa_1_1.GetJobStatus;
import jp.sc.schemas.mfp.osa_1_1.GetJobStatusResponse;
import jp.sc.schemas.mfp.osa_1_1.GetLoginUser;
import jp.sc.schemas.mfp.osa_1_1.GetLoginUserResponse;
import jp.sc.schemas.mfp.osa_1_1.GetTotalCounters;
import jp.sc.schemas.mfp.osa_1_1.GetTotalCountersResponse;
import jp.sc.schemas.mfp.osa_1_1.GetUserInfo;
import jp.sc.schemas.mfp.osa_1_1.GetUserInfoResponse;
import jp.sc.schemas.mfp.osa_1_1.Hello;
import jp.sc.schemas.mfp.osa_1_1.HelloResponse;
import jp.sc.schemas.mfp.osa_1_1.JOBRESULTSCOPYTYPE;
import jp.sc.schemas.mfp.osa_1_1.JOBRESULTSDOCFILINGTYPE;
import jp.sc.schemas.mfp.osa_1_1.JOBRESULTSPRINTTYPE;
import jp.sc.schemas.mfp.osa_1_1.JOBRESULTSSCANTYPE;
import jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE;
import jp.sc.schemas.mfp.osa_1_1.LIMITSTYPE;
import jp.sc.schemas.mfp.osa_1_1.LIMITTYPE;
import jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap;
import jp.sc.schemas.mfp.osa_1_1.NotifyReadEnd;
import jp.sc.schemas.mfp.osa_1_1.NotifyReadEndResponse;
import jp.sc.schemas.mfp.osa_1_1.NotifyUserCredentials;
import jp.sc.schemas.mfp.osa_1_1.NotifyUserCredentialsResponse;
import jp.sc.schemas.mfp.osa_1_1.OPAQUEDATATYPE;
import jp.sc.schemas.mfp.osa_1_1.PROPERTYLIMITTYPE;
import jp.sc.schemas.mfp.osa_1_1.PROPERTYSETTYPE;
import jp.sc.schemas.mfp.osa_1_1.PROPERTYTYPE;
import jp.sc.schemas.mfp.osa_1_1.SetDeviceContext;
import jp.sc.schemas.mfp.osa_1_1.SetDeviceContextResponse;
import jp.sc.schemas.mfp.osa_1_1.SetJobElements;
import jp.sc.schemas.mfp.osa_1_1.SetJobElementsResponse;
import jp.sc.schemas.mfp.osa_1_1.ShowScreen;
import jp.sc.schemas.mfp.osa_1_1.ShowScreenResponse;
import jp.sc.schemas.mfp.osa_1_1.Subscribe;
import jp.sc.schemas.mfp.osa_1_1.SubscribeResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Inbound SOAP API for Sharp OSA devices.
 */
@WebService(endpointInterface = "jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap")
public class SoapInbound implements MFPCoreWSSoap {
    /**
     * Holds the thread name seen when a handled call starts, so resetThreadName can put it back.
     * Because it is a ThreadLocal, requests running at the same time on different container
     * threads each keep their own saved name.
     */
    private final ThreadLocal<String> _originalThreadName = new ThreadLocal<String>();

    /**
     * Path constant for this endpoint. hello separately checks whether the request URI ends in
     * "sharp_osa3/soap", and this path does not, so a request on it gets false for that session
     * flag.
     */
    public static final String ENDPOINT_URI = "/device/sharp_osa/soap";

    private static final Log logger = LogFactory.getLog(SoapInbound.class);

    /**
     * Injected by the JAX-WS runtime per request. Its message context is the only route the
     * handlers have to the underlying servlet request and servlet context.
     */
    @Resource
    private WebServiceContext _wsContext;

    /**
     * Reads the servlet context from the current message context under the standard JAX-WS servlet
     * key; SharpManagerImpl.getInstance needs it to supply the manager for each call.
     */
    private ServletContext getServletContext() {
        ServletContext sc = (ServletContext) _wsContext.getMessageContext().get("javax.xml.ws.servlet.context");

        return sc;
    }

    /**
     * Reads the current HTTP request from the message context. Handlers use it for the remote
     * address, the "name" query parameter, the Host header, the request URI and whether the
     * connection is secure.
     */
    private HttpServletRequest getServletRequest() {
        HttpServletRequest r = (HttpServletRequest) _wsContext.getMessageContext().get("javax.xml.ws.servlet.request");

        return r;
    }

    /**
     * Implements 'hello' RPC.
     */
    @Override
    public HelloResponse hello(Hello parameters) {
        try {
            // The thread is renamed before anything else, so every log line of this request
            // carries the device address; the outer finally restores the name even when the call
            // fails.
            setupThreadName();
            
            logger.debug("SOAP Method: hello called. RemoteAddr: " + getRemoteAddr());

            SharpManager sharpManager = SharpManagerImpl.getInstance(getServletContext());

            // The device UUID is the key that later calls use to find this session. A blank UUID
            // throws here, and the outer catch logs it again and rewraps it.
            String sharpDeviceId = parameters.getDeviceInfo().getUuid();
            if (StringUtils.isBlank(sharpDeviceId)) {
                logger.error("Sharp OSA device attemted to register with invalid device ID");
                throw new ApplicationException("Invalid OSA device ID");
            }

            //The server can add the device name to the request URI it sends to the device
            //When the OSA client requests that URI it will contain an additional get parameter
            //that has the device name the server knows about.

            String systemDeviceName = StringUtils.trimToNull(getServletRequest().getParameter("name"));
            // trimToNull turns a missing, empty or whitespace-only parameter into null, so for
            // example "?name=%20" falls back to using the UUID as the system device name.
            if (systemDeviceName == null) {
                logger.debug("Sharp device name not provided.  Using device id: " + sharpDeviceId + ", params: " + getServletRequest().getParameterMap());
                systemDeviceName = sharpDeviceId;
            }

            // The last constructor argument is true only when the request URI ends with
            // "sharp_osa3/soap". For example "/device/sharp_osa3/soap" gives true and
            // "/device/sharp_osa/soap" gives false.
            SharpDeviceSession deviceSession = new SharpDeviceSession(sharpDeviceId, systemDeviceName, getServletRequest()
                    .getRequestURI().endsWith("sharp_osa3/soap"));

            // Check if the device is OSA 4 or newer
            String deviceOSAVersion = parameters.getDeviceInfo().getOsaversion();
            // A missing version becomes "0.0", which parses to major version 0 and so leaves the
            // OSA 4 flag false rather than failing the registration.
            if (StringUtils.isBlank(deviceOSAVersion))
            {
              logger.debug("No Sharp OSA version in deviceInfo. Assuming pre version 4");
              deviceOSAVersion = "0.0";
            }
            logger.debug("deviceOSAVersion='" + deviceOSAVersion + "'");

            // The version must match digits, a dot, then digits, over the whole string. "4.0"
            // gives major 4 and sets the flag, "10.2" also sets it, "3.5" does not, and "4.0.1"
            // fails to match and stays false. A major part too large for an int makes
            // Integer.valueOf throw, which is logged and also leaves false.
            boolean deviceIsOSA4OrNewer = false;
            try
            {
              Pattern p = Pattern.compile("(\\d+)\\.\\d+");
              Matcher m = p.matcher(deviceOSAVersion);

              if (m.matches())
              {
                int majorVersion = Integer.valueOf(m.group(1));
                deviceIsOSA4OrNewer = majorVersion >= 4;
              }
            }
            catch (Exception e)
            {
              //This should ensure we don't *require* an OSA version.  If we can't parse it we assume older version.
              logger.error("Could not parse Sharp OSA version '" + deviceOSAVersion + "' Error=" + e.getMessage(), e);
            }
            deviceSession.setDeviceIsOSA4OrNewer(deviceIsOSA4OrNewer);

            // These four values from the hello request are stored on the session. authenticate
            // later returns the stored ACL, authorize builds limits from the stored limits, and
            // responses echo the stored generic data.
            deviceSession.setCredentials(parameters.getCredentials());
            deviceSession.setGeneric(parameters.getGeneric());
            deviceSession.setLimits(parameters.getXmlDocLimits());
            deviceSession.setAcl(parameters.getXmlDocAcl());

            // The device address normally comes from the connection's remote address. In
            // port-redirect debug mode it is replaced by a fixed loopback address that includes a
            // port, so the endpoint built below points at that local port instead.
            String deviceIP = getRemoteAddr();
            if (SharpManagerImpl.isInPortRedirectDebugMode()) {
                deviceIP = "127.0.0.1:81";
            }
            deviceSession.setDeviceIP(deviceIP);
            String wsUri = parameters.getMfpWebServices().getWebService().get(0).getValue();
            deviceSession.setEndpointAddress((getServletRequest().isSecure() ? "https://" : "http://") + deviceIP + wsUri);

            // Take our hostname from the Host header of the request
            String ourHostname = getServletRequest().getHeader("Host");
            if (StringUtils.isBlank(ourHostname)) {
                ourHostname = NetworkUtils.getIpAddress();
                logger.error("Sharp OSA hello request did not pass our hostname. Using: " + ourHostname);
            }
            logger.debug("ourHostname='" + ourHostname + "'");
            
            // strip off a port, if present
            Pattern ipWithPortPattern = Pattern.compile("^(.*?):\\d+$"); // grabs everything up to ':' but not ':' nor numbers
            Matcher ipMatcher = ipWithPortPattern.matcher(ourHostname);
            if (ipMatcher.find()) {
              ourHostname = ipMatcher.group(1);
              logger.debug("Trimmed ourHostname: '" + ourHostname + "'");
            }
            deviceSession.setOurHostname(ourHostname);

            // The remote address is published as a thread detail only around handleDeviceBoot. It
            // is cleared in the finally even if boot throws, so it cannot carry over to the next
            // request served by this pooled thread.
            try {
                ThreadDetails.setValue("RPC_REMOTE_ADDRESS", getRemoteAddr());

                sharpManager.handleDeviceBoot(deviceSession, getServletRequest().isSecure());
            } finally {
                ThreadDetails.clearAll();
            }

            // The reply returns the session's generic data, which was copied from the hello
            // request.
            HelloResponse r = new HelloResponse();
            r.setGeneric(deviceSession.getGeneric());

            return r;
        } catch (Throwable e) {
            logger.error("Error handling 'hello' request: " + e.getMessage(), e);
            throw new ApplicationException("Error handling 'hello' request: " + e.getMessage(), e);
        }
        finally {
            resetThreadName();
        }
    }
    
    /**
     * Returns "" instead of throwing when the request cannot be read, for example outside a
     * servlet request. Logging and thread naming, which call this freely, therefore never fail
     * because of it.
     */
    private String getRemoteAddr() {
        try {
            return getServletRequest().getRemoteAddr();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Implements 'authenticate' RPC.
     */
    @Override
    public AuthenticateResponse authenticate(Authenticate parameters) {
      try {
        setupThreadName();

        // The account id is read only for the debug line. A request without user info fails here,
        // before the device id is checked.
        String accountId = parameters.getUserInfo().getAccountId();

        logger.debug("SOAP Method: authenticate(accountId=" + accountId + ") called. RemoteAddr: " + getRemoteAddr());

        SharpManager sharpManager = SharpManagerImpl.getInstance(getServletContext());

        String sharpDeviceId = parameters.getDeviceInfo().getUuid();
        if (StringUtils.isBlank(sharpDeviceId)) {
            logger.error("Sharp OSA device attempted to register with invalid device ID");
            throw new ApplicationException("Invalid OSA device ID");
        }

        SharpDeviceSession session = sharpManager.getSharpDeviceSession(sharpDeviceId);

        // Enabling/Disabling feature sets for devices
        Utils.enablePrintFeatures(session.getAcl());
        // The print, PC fax and web setting toggles act on the ACL held by the session, and that
        // same object is returned below. Whatever they change is therefore also present the next
        // time the session's ACL is read.
        Utils.enablePCFaxFeatures(session.getAcl());
        Utils.disableWebSettingFeatures(session.getAcl());
        // Whatever accountId the request carried, the returned ACL's user info account id is set
        // to the fixed string "2000".
        session.getAcl().getUserInfo().setAccountId(String.valueOf(2000));

        // The response carries the session's stored generic data and the adjusted ACL, not values
        // from this request.
        AuthenticateResponse response = new AuthenticateResponse();
        response.setGeneric(session.getGeneric());
        response.setXmlDocAcl(session.getAcl());

        return response;
      } catch (Throwable e) {
        logger.error("Error handling 'authenticate' request: " + e.getMessage(), e);
        throw new ApplicationException("Error handling 'authenticate' request: " + e.getMessage(), e);
      }
      finally {
          resetThreadName();
      }
    }

    /**
     * Returns the value of the first print-result property whose sys name equals the key, ignoring
     * case, so "filename" matches "FileName". Returns "" when the results are not print results or
     * no property matches. event uses it to spot retrieved print jobs and to name on-device print
     * jobs.
     */
    private String getPropertiesValue(DETAILSONJOBCOMPLETEDTYPE details, String key) {
        String value = "";

        if (details.getJobResults() instanceof JOBRESULTSPRINTTYPE) {
            JOBRESULTSPRINTTYPE jobResults = (JOBRESULTSPRINTTYPE) details.getJobResults();

            for (PROPERTYSETTYPE p : jobResults.getProperties().getProperty()) {
                if (StringUtils.equalsIgnoreCase(p.getSysName(), key)) {
                    value = p.getValue();

                    break;
                }
            }
        }

        return value;
    }

    /**
     * Implements 'event' RPC.
     */
    @Override
    public EventResponse event(Event event) {
    	try {
    	    // The thread is renamed for the length of the event handling; the finally at the end
    	    // restores it.
    	    setupThreadName();
    	    
            logger.debug("SOAP Method: event called. RemoteAddr: " + getRemoteAddr());

            SharpManager sharpManager = SharpManagerImpl.getInstance(getServletContext());

            // The device UUID comes from the event data, not from the top level as in hello. A
            // blank one throws and is rewrapped by the outer catch.
            String sharpDeviceId = event.getEventData().getDeviceInfo().getUuid();
            if (StringUtils.isBlank(sharpDeviceId)) {
                throw new ApplicationException("Invalid OSA device ID");
            }

            SharpDeviceSession deviceSession = sharpManager.getSharpDeviceSession(sharpDeviceId);
            // When no session is found, the event is acknowledged with the generic data the event
            // itself carried and nothing else is processed. That differs from the normal reply,
            // which echoes the session's generic data.
            if (deviceSession == null) {
                logger.debug("Received an event but don't have a valid device session.");

                EventResponse response = new EventResponse();
                response.setGeneric(event.getGeneric());

                return response;
            }

            // Dispatch is on the runtime type of the event details: job started, job completed,
            // user logout and system error. A job-start event is only logged, and any other type
            // falls through to the final log line.
            if (event.getEventData().getDetails() instanceof DETAILSONJOBSTARTEDTYPE) {
                logger.debug("Start job event received");

                DETAILSONJOBSTARTEDTYPE details = (DETAILSONJOBSTARTEDTYPE) event.getEventData().getDetails();

                String jobId = details.getMfpJobId().getJobId().getUid();

                EMFPJOBTYPE jobType = details.getMfpJobId().getJobId().getJobType();

                String jobMode = (details.getJobMode() == null) ? "" : details.getJobMode().getSysName();

                logger.debug("Start " + jobType + "/" + jobMode + " job with jobid: " + jobId);
            } else if (event.getEventData().getDetails() instanceof DETAILSONJOBCOMPLETEDTYPE) {
                logger.debug("Complete job event received");

                DETAILSONJOBCOMPLETEDTYPE details = (DETAILSONJOBCOMPLETEDTYPE) event.getEventData().getDetails();

                // Completed jobs are dispatched again on the type of their results: copy, scan
                // (which includes fax send), document filing (reprint only) and print. Any other
                // result type is only logged.
                if (details.getJobResults() instanceof JOBRESULTSCOPYTYPE) {
                    JOBRESULTSCOPYTYPE jobResults = (JOBRESULTSCOPYTYPE) details.getJobResults();

                    EJOBSTATUSTYPE status = jobResults.getJobStatus().getStatus();
                    // Only the four terminal statuses are acted on. In each branch the last endJob
                    // argument is true for CANCELED or FINISHED and false for SUSPENDED or ERROR.
                    if (status == EJOBSTATUSTYPE.CANCELED || status == EJOBSTATUSTYPE.FINISHED
                            || status == EJOBSTATUSTYPE.SUSPENDED || status == EJOBSTATUSTYPE.ERROR) {
                        /* Handle both successful and cancel jobs */
                        String jobId = jobResults.getMfpJobId().getJobId().getUid();
                        
                        logger.debug("Received copy event status: " + status + ", jobId: " + jobId);
                        
                        // On error, update the job with the sheets output
                        if (status == EJOBSTATUSTYPE.ERROR) {
                            // On ERROR the sheet counts derived from the result properties and
                            // paper-out data are sent through updateJob first, so the job record
                            // holds them before endJob is called.
                            Pair<Integer, Integer> sheetsOut = Utils.copyJobResultsToSheetsOut(jobResults.getProperties().getProperty(),
                                    jobResults.getResources().getPaperOut());
                            
                            sharpManager.updateJob(deviceSession, jobId, sheetsOut.get0(), sheetsOut.get1());
                        }

                        // The per-job details are built from the same properties and paper-out
                        // data whatever the status, including the ERROR case already sent to
                        // updateJob.
                        List<JobDetails> allCopyDetails = Utils.copyJobResultsToJobDetails(jobResults.getProperties().getProperty(),
                                jobResults.getResources().getPaperOut());

                        sharpManager.endJob(deviceSession, jobId, allCopyDetails, status == EJOBSTATUSTYPE.CANCELED
                                || status == EJOBSTATUSTYPE.FINISHED);
                    } else {
                        // Non-terminal copy statuses are logged and produce no job update.
                        logger.debug("Received unhandled copy event: " + status);
                    }
                } else if (details.getJobResults() instanceof JOBRESULTSSCANTYPE) {
                    JOBRESULTSSCANTYPE jobResults = (JOBRESULTSSCANTYPE) details.getJobResults();

                    String jobId = jobResults.getMfpJobId().getJobId().getUid();

                    EJOBSTATUSTYPE status = jobResults.getJobStatus().getStatus();

                    if (status == EJOBSTATUSTYPE.CANCELED || status == EJOBSTATUSTYPE.FINISHED
                            || status == EJOBSTATUSTYPE.SUSPENDED || status == EJOBSTATUSTYPE.ERROR) {

                        List<JobDetails> allJobDetails;

                        // Fax and scan share the scan result type and are told apart by the job
                        // mode prefix "JOB_MODE_FAX_SEND". Both conversions also take the delivery
                        // info. Non-terminal scan statuses are ignored without a log line.
                        if (jobResults.getJobMode().getSysName().startsWith("JOB_MODE_FAX_SEND")) {
                            logger.debug("Received fax event: " + status);

                            allJobDetails = Utils.faxJobResultsToJobDetails(jobResults.getProperties().getProperty(), jobResults.getResources()
                                    .getPaperOut(), jobResults.getResources().getDeliveryInfo());
                        } else {
                            logger.debug("Received scan event: " + status);

                            allJobDetails = Utils.scanJobResultsToJobDetails(jobResults.getProperties().getProperty(), jobResults.getResources()
                                    .getPaperOut(), jobResults.getResources().getDeliveryInfo());
                        }

                        sharpManager.endJob(deviceSession, jobId, allJobDetails, status == EJOBSTATUSTYPE.CANCELED
                                || status == EJOBSTATUSTYPE.FINISHED);
                    }
                } else if (details.getJobResults() instanceof JOBRESULTSDOCFILINGTYPE) {
                    JOBRESULTSDOCFILINGTYPE jobResults = (JOBRESULTSDOCFILINGTYPE) details.getJobResults();

                    // Only track reprint jobs from document filing
                    // The Sharp hdd scan feature also comes into this call back type
                    if (jobResults.getJobMode().getSysName().equals("JOB_MODE_REPRINT")) {
                        EJOBSTATUSTYPE status = jobResults.getJobStatus().getStatus();

                        if (status == EJOBSTATUSTYPE.CANCELED || status == EJOBSTATUSTYPE.FINISHED
                                || status == EJOBSTATUSTYPE.SUSPENDED || status == EJOBSTATUSTYPE.ERROR) {
                            /* Handle both successful and cancel jobs */
                            logger.debug("Received doc filing event.");

                            // From here the reprint path repeats the copy handling: sheet counts
                            // on ERROR, then details and endJob with the same completion flag.
                            String jobId = jobResults.getMfpJobId().getJobId().getUid();
                            
                            // On error, update the job with the sheets output
                            if (status == EJOBSTATUSTYPE.ERROR) {
                                Pair<Integer, Integer> sheetsOut = Utils.copyJobResultsToSheetsOut(
                                        jobResults.getProperties().getProperty(), jobResults.getResources().getPaperOut());
                                
                                sharpManager.updateJob(deviceSession, jobId, sheetsOut.get0(), sheetsOut.get1());
                            }

                            List<JobDetails> allJobDetails = Utils.copyJobResultsToJobDetails(jobResults.getProperties().getProperty(),
                                    jobResults.getResources().getPaperOut());

                            sharpManager.endJob(deviceSession, jobId, allJobDetails, status == EJOBSTATUSTYPE.CANCELED
                                    || status == EJOBSTATUSTYPE.FINISHED);
                        }
                    } else {
                        logger.debug("Ignoring complete event document filing job not of type reprint: " + details.getJobResults());
                    }
                } else if (details.getJobResults() instanceof JOBRESULTSPRINTTYPE) {
                    JOBRESULTSPRINTTYPE jobResults = (JOBRESULTSPRINTTYPE) details.getJobResults();

                    // Print results go through the same terminal-status filter. On ERROR the sheet
                    // counts are recorded before the job mode is even examined.
                    EJOBSTATUSTYPE status = jobResults.getJobStatus().getStatus();

                    if (status == EJOBSTATUSTYPE.CANCELED || status == EJOBSTATUSTYPE.FINISHED
                            || status == EJOBSTATUSTYPE.SUSPENDED || status == EJOBSTATUSTYPE.ERROR) {

                        /* Handle both successful and cancel jobs */
                        String jobId = jobResults.getMfpJobId().getJobId().getUid();

                        // On error, update the job with the sheets output
                        if (status == EJOBSTATUSTYPE.ERROR) {
                            Pair<Integer, Integer> sheetsOut = Utils.copyJobResultsToSheetsOut(jobResults.getProperties().getProperty(),
                                    jobResults.getResources().getPaperOut());

                            sharpManager.updateJob(deviceSession, jobId, sheetsOut.get0(), sheetsOut.get1());
                        }

                        List<JobDetails> allJobDetails = Utils.copyJobResultsToJobDetails(jobResults.getProperties().getProperty(),
                                jobResults.getResources().getPaperOut());

                        String jobModeName = jobResults.getJobMode().getSysName();
                        logger.debug("Job mode = " + jobModeName);

                        // The print mode defaults to REGULAR_PRINT. The three direct-print modes
                        // are matched by exact name; any other mode becomes RETRIEVED only when
                        // the "doc-filing" property ends with "CALL", ignoring case.
                        SharpManager.SharpPrintJobMode jobMode = SharpManager.SharpPrintJobMode.REGULAR_PRINT;

                        if ("JOB_MODE_DIRECT_PRINT_USB".equals(jobModeName)) {
                            jobMode = SharpManager.SharpPrintJobMode.USB;
                        } else if ("JOB_MODE_DIRECT_PRINT_FTP".equals(jobModeName)) {
                            jobMode = SharpManager.SharpPrintJobMode.FTP;
                        } else if ("JOB_MODE_DIRECT_PRINT_SMB".equals(jobModeName)) {
                            jobMode = SharpManager.SharpPrintJobMode.SMB;
                        } else {
                            String docFilingValue = getPropertiesValue(details, "doc-filing");
                            // A doc-filing value ending in CALL marks a job retrieved from storage
                            if (StringUtils.endsWithIgnoreCase(docFilingValue, "CALL")) {
                                jobMode = SharpManager.SharpPrintJobMode.RETRIEVED;
                            }
                        }

                        // REGULAR_PRINT jobs get nothing more here, so for them this event only
                        // ever produces the ERROR-time updateJob call. The four on-device modes
                        // try endJob first.
                        if (jobMode == SharpManager.SharpPrintJobMode.USB || jobMode == SharpManager.SharpPrintJobMode.FTP
                                || jobMode == SharpManager.SharpPrintJobMode.SMB || jobMode == SharpManager.SharpPrintJobMode.RETRIEVED) {

                            logger.debug("Received on-device print event: " + status + " (jobMode=" + jobMode + ")");

                            // If no job was ended, record it as a print job instead
                            if (!sharpManager.endJob(deviceSession, jobId, allJobDetails, status == EJOBSTATUSTYPE.CANCELED
                                    || status == EJOBSTATUSTYPE.FINISHED)) {
                                // The file name is looked up only on this fallback path and is ""
                                // when the result carries no "filename" property.
                                String printJobName = getPropertiesValue(details, "filename");

                                sharpManager.endPrintJob(deviceSession, jobId, allJobDetails, jobMode, printJobName);
                            }
                        }
                    }
                } else {
                    logger.debug("Ignoring complete event from non-copy/fax/scan/print job: " + details.getJobResults());
                }
            } else if (event.getEventData().getDetails() instanceof DETAILSONUSERLOGOUTTYPE) {
                logger.debug("User logout event received");

                // A logout event is handed to the manager with the session and nothing from the
                // event details.
                sharpManager.handleLogout(deviceSession);
            } else if (event.getEventData().getDetails() instanceof DETAILSONSYSTEMERRORTYPE) {
                DETAILSONSYSTEMERRORTYPE errorDetails = (DETAILSONSYSTEMERRORTYPE) event.getEventData().getDetails();

                // Only FATAL entries are collected, joined by single spaces. For example FATAL
                // "A", WARNING "B", FATAL "C" gives "A C". A list with no fatal entries produces
                // no message and no status update.
                StringBuilder msg = new StringBuilder();
                for (ERRORTYPE error : errorDetails.getErrorList().getError()) {
                    if (error.getSeverity() == EOSAERRORSEVERITYTYPE.FATAL) {
                        if (msg.length() > 0) {
                            msg.append(' ');
                        }

                        msg.append(error.getDescription());
                    }

                }

                if (msg.length() > 0) {
                    logger.debug("System error event received");

                    String errorMsg = "Sharp OSA device reported error: " + msg.toString();

                    logger.error(errorMsg);

                    // The device status is set to the full prefixed text, the same string written
                    // to the error log.
                    sharpManager.updateDeviceStatus(deviceSession, errorMsg);
                }
            } else {
                logger.debug("Ignoring event of type " + event.getEventData().getDetails());
            }

            // Every processed event, including ignored ones, is answered with the session's
            // generic data.
            EventResponse response = new EventResponse();
            response.setGeneric(deviceSession.getGeneric());

            return response;
        } catch (Throwable e) {
            logger.error("Error handling 'event' request: " + e.getMessage(), e);
            throw new ApplicationException("Error handling 'event' request: " + e.getMessage(), e);
        }
        finally {
            resetThreadName();
        }
    }

    /**
     * Implements 'authorize' RPC.
     */
    @Override
    public AuthorizeResponse authorize(Authorize parameters) {
        // The catch sits inside a separate try/finally, so the failure is logged while the thread
        // still carries its renamed form, and the name is restored only afterwards.
        try {
            try {
                setupThreadName();
                
                String jobId = parameters.getMfpJobId().getJobId().getUid();
                EMFPJOBTYPE jobType = parameters.getMfpJobId().getJobId().getJobType();
                // jobMode becomes "" when the job settings or their mode are missing, so the
                // startsWith and equals checks below never see null.
                String jobMode = (parameters.getJobSettings() != null && parameters.getJobSettings().getJobMode() != null) ? parameters
                        .getJobSettings().getJobMode().getSysName() : "";
                // The account id from the request serves as the session id passed to beginJob and
                // beginPrintJob.
                String sessionId = parameters.getUserInfo().getAccountId();

                // The guard keeps the long concatenation from being built when debug logging is
                // off.
                if (logger.isDebugEnabled()) {
                    logger.debug("SOAP Method: authorize called. Job type: " + jobType + ", Job mode: " + jobMode + ", sessionId: "
                            + sessionId + ", jobId: " + jobId + " RemoteAddr: " + getRemoteAddr());
                }

                SharpManager sharpManager = SharpManagerImpl.getInstance(getServletContext());

                String sharpDeviceId = parameters.getDeviceInfo().getUuid();
                if (StringUtils.isBlank(sharpDeviceId)) {
                    logger.error("Sharp OSA device attemted to register with invalid device ID");
                    throw new ApplicationException("Invalid OSA device ID");
                }

                SharpDeviceSession deviceSession = sharpManager.getSharpDeviceSession(sharpDeviceId);

                AuthorizeResponse response = new AuthorizeResponse();
                response.setGeneric(deviceSession.getGeneric());
                // Copy, scan and on-device print (as judged by Utils.isOnDevicePrint from the job
                // type and mode) share one branch. Document filing, network print and anything
                // else each get their own branch below.
                if (jobType.equals(EMFPJOBTYPE.COPY) 
                        || jobType.equals(EMFPJOBTYPE.SCAN)
                        || Utils.isOnDevicePrint(jobType, jobMode)) {
                    logger.debug("Copy/scan/fax/device print authorize request detected on device: " + deviceSession);

                    // PC fax send jobs skip beginJob entirely and get unlimited limits. These are
                    // built on the result of cloneDeviceLimits rather than on the session's own
                    // limits object.
                    if (jobMode.startsWith("JOB_MODE_PC_FAX_SEND")) {
                        logger.debug("PC Fax print job detected");

                        LIMITSDOCTYPE unlimitedLimits = Utils.cloneDeviceLimits(deviceSession.getLimits());
                        Utils.enableUnlimitedDeviceLimits(unlimitedLimits);
                        
                        response.setXmlDocLimits(unlimitedLimits);
                    } else {
                        SharpManager.BeginJobResponse beginJobResponse = sharpManager.beginJob(deviceSession, jobId, jobType, jobMode, sessionId);

                        // A failed beginJob is only logged. The limits it returned are still
                        // applied to the response, so its getLimits value decides what the device
                        // allows.
                        if (!beginJobResponse.isSuccess()) {
                            logger.debug("begin job returned failure.");
                        }

                        // The last flag is true only for an OSA 4 or newer device for which the
                        // manager reports that limit jobs are not allowed. An OSA 4 device with
                        // limit jobs allowed, or any older device, gets false.
                        Utils.applyLimitsToResponse(response, beginJobResponse.getLimits(),
                                deviceSession.isDeviceOSA4OrNewer() && !sharpManager.isAllowLimitJobs(deviceSession));
                    }
                } else if (jobType.equals(EMFPJOBTYPE.DOCFILING)) {
                    logger.debug("Docoument Filing job authorize request detected on device: " + deviceSession);

                    if (jobMode.equals("JOB_MODE_REPRINT")) {
                        // Reprints go through beginJob like copies. Here the flag passed on is
                        // just the OSA 4 result, without the isAllowLimitJobs check.
                        SharpManager.BeginJobResponse beginCopyResponse = sharpManager.beginJob(deviceSession, jobId, jobType, jobMode, sessionId);

                        if (!beginCopyResponse.isSuccess()) {
                            logger.debug("being job returned failure.");
                        }

                        Utils.applyLimitsToResponse(response, beginCopyResponse.getLimits(), deviceSession.isDeviceOSA4OrNewer());
                    } else {
                        // Document filing jobs other than reprint start no tracked job and get
                        // unlimited limits.
                        logger.debug("Scan to HDD so no limits");
                        LIMITSDOCTYPE unlimitedLimits = Utils.cloneDeviceLimits(deviceSession.getLimits());
                        Utils.enableUnlimitedDeviceLimits(unlimitedLimits);
                        
                        response.setXmlDocLimits(unlimitedLimits);
                    }
                } else if (jobType.equals(EMFPJOBTYPE.PRINT)) {
                    logger.debug("Network print job authorize request detected on device: " + deviceSession);

                    // Network print jobs always receive unlimited limits, and beginPrintJob is
                    // called only after those limits are set on the response.
                    LIMITSDOCTYPE unlimitedLimits = Utils.cloneDeviceLimits(deviceSession.getLimits());
                    Utils.enableUnlimitedDeviceLimits(unlimitedLimits);
                    
                    response.setXmlDocLimits(unlimitedLimits);

                    sharpManager.beginPrintJob(deviceSession, jobId, sessionId);
                } else {
                    // Any other job type is let through with unlimited limits and starts no job.
                    logger.debug("Other authorize request " + parameters.getMfpJobId().getJobId().getJobType() + " detected on device: " + deviceSession);

                    LIMITSDOCTYPE unlimitedLimits = Utils.cloneDeviceLimits(deviceSession.getLimits());
                    Utils.enableUnlimitedDeviceLimits(unlimitedLimits);

                    response.setXmlDocLimits(unlimitedLimits);
                }

                // Log the limits being returned
                for (LIMITSTYPE limits : response.getXmlDocLimits().getLimits()) {
                    for (PROPERTYLIMITTYPE propertyLimit : limits.getProperty()) {
                        for (LIMITTYPE limit : propertyLimit.getLimit()) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("LIMITS:" + limits.getSysName() + " PROPERTY:" + propertyLimit.getSysName() + " LIMIT:"
                                        + limit.getSysName() + "  = " + limit.getValue());
                            }
                        }
                    }
                }

                return response;
            } catch (Throwable e) {
                logger.error("Error handling 'authorize' request: " + e.getMessage(), e);
                throw new ApplicationException("Error handling 'authorize' request: " + e.getMessage(), e);
            }
        }
        finally {
            resetThreadName();
        }
    }

    /**
     * Implements 'getUserInfo' RPC.
     */
    @Override
    public GetUserInfoResponse getUserInfo(GetUserInfo parameters) {
        try {
            // The thread is renamed first; the finally restores it whichever way the call ends.
            setupThreadName();
            
            logger.debug("SOAP Method: getUserInfo called  RemoteAddr: " + getRemoteAddr());

            SharpManager sharpManager = SharpManagerImpl.getInstance(getServletContext());

            // The argument and its device info are each checked with their own message, before the
            // device id is read from them.
            if (parameters.getArg() == null) {
                throw new ApplicationException("Missing getUserInfo argument.");
            }

            if (parameters.getArg().getDeviceInfo() == null) {
                throw new ApplicationException("Missing getUserInfo device info parameter.");
            }

            String sharpDeviceId = parameters.getArg().getDeviceInfo().getUuid();
            if (StringUtils.isBlank(sharpDeviceId)) {
                throw new ApplicationException("Invalid OSA device ID.");
            }

            SharpDeviceSession deviceSession = sharpManager.getSharpDeviceSession(sharpDeviceId);
            // An unknown device, and below a device with no logged-in user, both get a null
            // response rather than an error.
            if (deviceSession == null) {
                logger.debug("Received getUserInfo but don't have a valid device session for deviceId=" + sharpDeviceId);
                return null;
            }

            SharpManager.LoggedInUserDetails userDetails = sharpManager.getLoggedInUserDetails(deviceSession);
            if (userDetails == null) {
                logger.debug("Received getUserInfo but not user is logged in.");
                return null;
            }

            GetUserInfoResponse response = new GetUserInfoResponse();
            // The request's generic data and account id are echoed back. The user data is carried
            // as three named properties in the metadata list.
            response.setGeneric(parameters.getGeneric());
            response.setUserInfo(new CREDENTIALSTYPE());
            response.getUserInfo().setAccountId(parameters.getArg().getUserInfo().getAccountId());

            PROPERTYTYPE loginNameProp = new PROPERTYTYPE();
            loginNameProp.setSysName("login-name");
            loginNameProp.setValue(userDetails.getUsername());

            String displayName = userDetails.getFullName();
            // isEmpty keeps a whitespace-only full name. Only a null or "" full name falls back to
            // the username.
            if (StringUtils.isEmpty(displayName)) {
                displayName = userDetails.getUsername();
            }

            PROPERTYTYPE displayNameProp = new PROPERTYTYPE();
            displayNameProp.setSysName("display-name");
            displayNameProp.setValue(displayName);

            // The email address is added under "email-address" as the manager returns it, after
            // login-name and display-name in that order.
            PROPERTYTYPE emailAddrProp = new PROPERTYTYPE();
            emailAddrProp.setSysName("email-address");
            emailAddrProp.setValue(userDetails.getEmailAddress());

            response.getUserInfo().setMetadata(new OPAQUEDATATYPE());
            response.getUserInfo().getMetadata().getAny().add(loginNameProp);
            response.getUserInfo().getMetadata().getAny().add(displayNameProp);
            response.getUserInfo().getMetadata().getAny().add(emailAddrProp);

            return response;
        } catch (Throwable e) {
            logger.error("Error handling 'getUserInfo' request: " + e.getMessage(), e);
            throw new ApplicationException("Error handling 'getUserInfo' request: " + e.getMessage(), e);
        }
        finally {
            resetThreadName();
        }
    }

    /**
     * This and each operation after it only log the call and return null. None of them reach the
     * manager or rename the thread.
     */
    @Override
    public CancelJobResponse cancelJob(CancelJob parameters) {
        logger.debug("SOAP Method: cancelJob called (not handled). RemoteAddr: " + getRemoteAddr());

        return null;
    }

    @Override
    public CloseJobResponse closeJob(CloseJob parameters) {
        logger.debug("SOAP Method: closeJob called (not handled). RemoteAddr: " + getRemoteAddr());

        return null;
    }

    @Override
    public CreateJobResponse createJob(CreateJob parameters) {
        logger.debug("SOAP Method: createJob called (not handled). RemoteAddr: " + getRemoteAddr());

        return null;
    }

    @Override
    public EnableDeviceResponse enableDevice(EnableDevice parameters) {
        logger.debug("SOAP Method: enableDevice called (not handled). RemoteAddr: " + getRemoteAddr());

        return null;
    }

    @Override
    public ExecuteJobResponse executeJob(ExecuteJob parameters) {
        logger.debug("SOAP Method: executeJob called (not handled). RemoteAddr: " + getRemoteAddr());

        return null;
    }

    @Override
    public GetJobResultsResponse getJobResults(GetJobResults parameters) {
        logger.debug("SOAP Method: getJobResults called (not handled). RemoteAddr: " + getRemoteAddr());

        return null;
    }

    @Override
    public GetJobSettableElementsResponse getJobSettableElements(GetJobSettableElements parameters) {
        logger.debug("SOAP Method: getJobSettableElements called (not handled). RemoteAddr: " + getRemoteAddr());

        return null;
    }

    /**
     * Like the other unhandled operations, this only logs the remote address and returns null.
     */
    @Override
    public AliveResponse alive(Alive parameters) {
        logger.debug("SOAP Method: Alive called (not handled). RemoteAddr: " + getRemoteAddr());

        return null;
    }

    @Override
    public AuthorizeExResponse authorizeEx(AuthorizeEx parameters) {
        logger.debug("SOAP Method: AuthorizeEx called (not handled). RemoteAddr: " + getRemoteAddr());

        return null;
    }

    @Override
    public NotifyUserCredentialsResponse notifyUserCredentials(NotifyUserCredentials parameters) {
        logger.debug("SOAP Method: notifyUserCredentials called (not handled). RemoteAddr: " + getRemoteAddr());

        return null;
    }

    @Override
    public SetDeviceContextResponse setDeviceContext(SetDeviceContext parameters) {
        logger.debug("SOAP Method: setDeviceContext called (not handled). RemoteAddr: " + getRemoteAddr());

        return null;
    }

    @Override
    public GetJobStatusResponse getJobStatus(GetJobStatus parameters) {
        logger.debug("SOAP Method: getJobStatus called (not handled). RemoteAddr: " + getRemoteAddr());

        return null;
    }

    @Override
    public GetTotalCountersResponse getTotalCounters(GetTotalCounters parameters) {
        logger.debug("SOAP Method: getTotalCounters called (not handled). RemoteAddr: " + getRemoteAddr());

        return null;
    }

    @Override
    public SetJobElementsResponse setJobElements(SetJobElements parameters) {
        logger.debug("SOAP Method: setJobElements called (not handled). RemoteAddr: " + getRemoteAddr());

        return null;
    }

    @Override
    public ShowScreenResponse showScreen(ShowScreen parameters) {
        logger.debug("SOAP Method: showScreen called (not handled). RemoteAddr: " + getRemoteAddr());

        return null;
    }

    @Override
    public SubscribeResponse subscribe(Subscribe parameters) {
        logger.debug("SOAP Method: subscribe called (not handled). RemoteAddr: " + getRemoteAddr());

        return null;
    }

    @Override
    public GetLoginUserResponse getLoginUser(GetLoginUser parameters) {
        logger.debug("SOAP Method: getLoginUser called (not handled). RemoteAddr: " + getRemoteAddr());

        return null;
    }

    @Override
    public GetDeviceSettingsResponse getDeviceSettings(GetDeviceSettings parameters) {
        logger.debug("SOAP Method: getDeviceSettings called (not handled). RemoteAddr: " + getRemoteAddr());

        return null;
    }

    @Override
    public NotifyReadEndResponse notifyReadEnd(NotifyReadEnd parameters) {
        logger.debug("SOAP Method: notifyReadEnd called (not handled). RemoteAddr: " + getRemoteAddr());

        return null;
    }
    
    private void setupThreadName() {
        String origName = Thread.currentThread().getName();
        _originalThreadName.set(origName);
        Thread.currentThread().setName("sharp-soap " + getRemoteAddr() + " " + origName);
    }

    /**
     * Restores the name saved by setupThreadName. When nothing was saved on this thread, origName
     * is null and the current name is left unchanged.
     */
    private void resetThreadName() {
        String origName = _originalThreadName.get();
        if (origName != null) {
            Thread.currentThread().setName(origName);
        }
    }
}
