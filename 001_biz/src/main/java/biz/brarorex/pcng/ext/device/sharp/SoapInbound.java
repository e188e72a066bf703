/*
 * Serves the SOAP interface that Sharp OSA-style devices call, and turns each device request into
 * calls on the SharpManager kept in the servlet context. A hello call builds a SharpDeviceSession
 * from the device's uuid, address, OSA version, extensions and documents, and registers it.
 * authenticate, authorize, event, getUserInfo and notifyUserCredentials later look that session up
 * again by the same uuid, so they rely on hello having run first. authorize starts job accounting
 * and returns usage limits; event closes jobs from their completion results and handles logouts
 * and fatal errors; notifyUserCredentials turns a card swipe into a login page pushed back to the
 * device through SoapOutbound. The handled calls tag the worker thread's name with the caller's
 * address and restore it in a finally block, alive echoes the generic data, and the other
 * operations only log and return null.
 */
package biz.brarorex.pcng.ext.device.sharp;

import biz.brarorex.pcng.ext.device.sharp3.controller.ControllerUtils;
import biz.brarorex.pcng.ext.device.sharp3.controller.LoginUserPassController;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.util.tuple.Pair;

import com.papercut.server.lang.ext.device.JobDetails;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPFactory;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.sc.schemas.mfp.osa_1_1.AUTHEXTENSIONTYPE;
import jp.sc.schemas.mfp.osa_1_1.Alive;
import jp.sc.schemas.mfp.osa_1_1.AliveResponse;
import jp.sc.schemas.mfp.osa_1_1.ArrayOfPROPERTYTYPE;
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
import jp.sc.schemas.mfp.osa_1_1.MFPEXTENSIONSTYPE;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds this class to the generated MFPCoreWSSoap contract, so the JAX-WS runtime routes every
 * operation of that port type here and injects the per-request context below.
 */
@WebService(
        endpointInterface = "jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap")
public class SoapInbound implements MFPCoreWSSoap {

    private final static Logger logger = LoggerFactory.getLogger(SoapInbound.class);

    /*
     * Set the thread local name to include the remote IP address to help debug
     * network problems.
     */
    private final ThreadLocal<String> _originalThreadName = new ThreadLocal<String>();
    /**
     * Account id that authenticate accepts unconditionally, without checking any device
     * configuration.
     */
    private final String SHARP_PRINT_JOB_ACCOUNT = "blankuser";
    /**
     * Auth extension data type that marks native card authentication; it is compared
     * case-insensitively both when reading the hello request and when building its response.
     */
    private final String AUTH_HID = "hid";

    /**
     * Injected by the container and resolved per call, so the servlet context and request read
     * through it are only meaningful while a SOAP operation is running.
     */
    @Resource
    private WebServiceContext _wsContext;

    /**
     * Reads the servlet context that the JAX-WS servlet binding stores in the message context
     * under its standard key; every handler uses it to reach the SharpManager.
     */
    private ServletContext getServletContext() {
        return (ServletContext) _wsContext.getMessageContext().get("jakarta.xml.ws.servlet.context");
    }

    /**
     * Gives the HTTP request behind the current SOAP call; handlers read the remote address, the
     * "name" query parameter, the Host header and whether the call came over TLS from it.
     */
    private HttpServletRequest getServletRequest() {
        return (HttpServletRequest) _wsContext.getMessageContext().get("jakarta.xml.ws.servlet.request");
    }

    /**
     * Registers a device: validates its uuid, gathers addressing and capability details into a new
     * SharpDeviceSession, hands it to SharpManager, then answers with the recognised auth
     * extensions and the request's own generic data echoed back.
     */
    public HelloResponse hello(Hello parameters) {
        try {
            // Renamed before any logging so every log line of this call carries the remote
            // address; resetThreadName in the finally block restores the name even on failure.
            setupThreadName();

            logger.debug("SOAP Method: hello called. RemoteAddr: {}", getRemoteAddr());

            final SharpManager sharpManager = ControllerUtils.getSharpManager(getServletContext());

            // The uuid is the key that every later handler passes to getSharpDeviceSession, so
            // registration cannot go ahead without it.
            String sharpDeviceId = parameters.getDeviceInfo().getUuid();

            if (StringUtils.isBlank(sharpDeviceId)) {
                // Without this we can't keep track of the device sessions
                logger.error("Sharp OSA device attempted to register with invalid device ID");
                // Thrown inside the try, so the catch below rewraps it and the device sees "Error
                // handling 'hello' request: Invalid OSA device ID".
                throw new ApplicationException("Invalid OSA device ID");
            }

            // The name comes from a query parameter on the endpoint URL the device was configured
            // with; trimToNull makes a blank or whitespace-only value count as missing.
            String systemDeviceName = StringUtils.trimToNull(getServletRequest().getParameter("name"));

            if (systemDeviceName == null) {
                // Fall back to the device id if no name was passed
                logger.debug("Sharp device name not provided.  Using device id: {}, params: {}", sharpDeviceId, getServletRequest().getParameterMap());
                systemDeviceName = sharpDeviceId;
            }

            String deviceOSAVersion = parameters.getDeviceInfo().getOsaversion();

            // A blank version becomes "0.0", so the OSA 4 check below receives a parseable value
            // instead of an empty string.
            if (StringUtils.isBlank(deviceOSAVersion)) {
                logger.debug("No Sharp OSA version in deviceInfo. Assuming pre version 4");
                // Devices that don't report an OSA version are treated as version 0.0
                deviceOSAVersion = "0.0";
            }

            logger.debug("deviceOSAVersion='{}'", deviceOSAVersion);

            // Stored in the session; authorize later reads it to decide how limits are applied to
            // copy, scan and reprint jobs.
            final boolean deviceOsa4OrNewer = Utils.isDeviceOsa4OrNewer(deviceOSAVersion);

            // Only the first advertised web service entry is used, as the path part of the
            // device's endpoint; an empty list makes getFirst throw, which the catch below turns
            // into an ApplicationException.
            final String wsUri = parameters.getMfpWebServices().getWebService().getFirst().getValue();
            final String deviceIP = getDeviceIp();
            final String ourHostname = getOurHostname();

            final String endpointAddress = (getServletRequest().isSecure() ? "https://" : "http://") + deviceIP + wsUri;
            final String requestUri = getServletRequest().getRequestURI();

            // The device family is derived from the path the device posted to, not from anything
            // in the SOAP body.
            final SharpDeviceSession.OSADeviceType osaDeviceType = Utils.getOsaDeviceType(requestUri);

            // OSA3+ holds for the HP and Toshiba device types, and for Sharp devices only when
            // they post to a path ending in "sharp_osa3/soap".
            final boolean isOsa3Plus = (osaDeviceType == SharpDeviceSession.OSADeviceType.HP_OSA ||
                    osaDeviceType == SharpDeviceSession.OSADeviceType.TOSHIBA_ECONNECT ||
                    requestUri.endsWith("sharp_osa3/soap"));
            // Passed as an Object array to use slf4j's varargs form, because there are more than
            // two placeholders.
            logger.debug("Type: {}, OSA3+: {}, endPoint: {}, requestUri: {}",
                    new Object[]{osaDeviceType, isOsa3Plus, endpointAddress, requestUri});

            // isAuthExtAvailable becomes true as soon as any auth extension is present, even one
            // that is not recognised; native card auth needs an extension whose data type is "hid"
            // in any letter case.
            boolean isAuthExtAvailable = false;
            boolean isNativeCardAuthAvailable = false;
            if (parameters.getExtensions() != null
                    && parameters.getExtensions().getAuthExtension() != null) {
                for (AUTHEXTENSIONTYPE ext : parameters.getExtensions().getAuthExtension()) {
                    isAuthExtAvailable = true;
                    if (AUTH_HID.equalsIgnoreCase(ext.getDataType())) {
                        isNativeCardAuthAvailable = true;
                    }
                }
            }

            // The session keeps the device's credentials, generic token, limits document and ACL
            // as sent in hello; authenticate, authorize and event later answer from these stored
            // objects.
            final SharpDeviceSession deviceSession = new SharpDeviceSession(sharpDeviceId,
                    systemDeviceName,
                    osaDeviceType,
                    isOsa3Plus,
                    deviceOsa4OrNewer,
                    parameters.getCredentials(),
                    parameters.getGeneric(),
                    parameters.getXmlDocLimits(),
                    parameters.getXmlDocAcl(),
                    deviceIP,
                    endpointAddress,
                    ourHostname,
                    isNativeCardAuthAvailable);

            // RPC_REMOTE_ADDRESS is set only around registration and cleared in the finally block
            // whether or not registration succeeds, so the value does not carry over to the next
            // request served by this thread.
            try {
                ThreadDetails.setValue("RPC_REMOTE_ADDRESS", getRemoteAddr());

                sharpManager.handleDeviceRegistration(deviceSession, getServletRequest().isSecure());
            } finally {
                ThreadDetails.clearAll();
            }

            logger.debug("Session: {}", deviceSession);

            // Only recognised extensions are echoed: offline-support returns with an interval
            // property and hid returns as a bare data type. If none match, no extensions are set
            // on the response, even when the request carried some.
            final HelloResponse r = new HelloResponse();

            if (isAuthExtAvailable) {
                final MFPEXTENSIONSTYPE mfpext = new MFPEXTENSIONSTYPE();
                for (AUTHEXTENSIONTYPE ext : parameters.getExtensions().getAuthExtension()) {

                    if ("offline-support".equals(ext.getDataType())) {
                        // "5" is used when the registered session has no system device id;
                        // otherwise the manager supplies the per-device value.
                        String awakeTimeout = "5";
                        if (deviceSession.getSystemDeviceId() != null) {
                            awakeTimeout = sharpManager.getOfflineAwakeIntervalMinutes(deviceSession);
                        }
                        logger.debug("Sharp Hello request has offline-support auth extension.  Will respond with awake timeout={}", awakeTimeout);
                        final PROPERTYTYPE propType = new PROPERTYTYPE();
                        propType.setSysName("interval");
                        propType.setValue(awakeTimeout);

                        final ArrayOfPROPERTYTYPE propTypeArr = new ArrayOfPROPERTYTYPE();
                        propTypeArr.getProperty().add(propType);
                        // The device's own extension object is changed in place and reused in the
                        // response, so any other metadata it held is replaced by the single
                        // interval property.
                        ext.setMetadata(propTypeArr);
                        mfpext.getAuthExtension().add(ext);
                        r.setSetExtensions(mfpext);
                    }
                    if (AUTH_HID.equalsIgnoreCase(ext.getDataType())) {
                        // A fresh object is sent back so that only the data type is echoed,
                        // without whatever metadata the device attached to its hid extension.
                        AUTHEXTENSIONTYPE hidExt = new AUTHEXTENSIONTYPE();
                        hidExt.setDataType(ext.getDataType());
                        mfpext.getAuthExtension().add(hidExt);
                        r.setSetExtensions(mfpext);
                    }


                }
            }

            // The generic data is echoed from the request here, whereas authenticate, authorize
            // and event answer with the copy stored in the session.
            r.setGeneric(parameters.getGeneric());
            return r;

        } catch (Throwable e) {
            // Catching Throwable means every failure, including Errors and the checks above,
            // leaves this method as an ApplicationException carrying the original as its cause.
            logger.error("Error handling 'hello' request: {}", e.getMessage(), e);
            throw new ApplicationException("Error handling 'hello' request: " + e.getMessage(), e);
        } finally {
            resetThreadName();
        }
    }

    /**
     * Works out the host name the device should use to reach this server: the Host header, else
     * the local IP from NetworkUtils, with any trailing ":port" removed. For example,
     * "myserver:9191" becomes "myserver", and "myserver" stays as it is.
     */
    private String getOurHostname() {
        // Get our hostname (used when redirecting the device to login pages later on)
        String ourHostname = getServletRequest().getHeader("Host");
        if (StringUtils.isBlank(ourHostname)) {
            // Use IP address instead
            ourHostname = NetworkUtils.getIpAddress();
            logger.error("Sharp OSA hello request did not pass our hostname. Using: {}", ourHostname);
        }
        logger.debug("ourHostname='{}'", ourHostname);

        // Strip any port suffix
        final Pattern ipWithPortPattern = Pattern.compile("^(.*?):\\d+$");
        final Matcher ipMatcher = ipWithPortPattern.matcher(ourHostname);
        if (ipMatcher.find()) {
            ourHostname = ipMatcher.group(1);
            logger.debug("Trimmed ourHostname: '{}'", ourHostname);
        }
        return ourHostname;
    }

    /**
     * Normally the caller's address; in port redirect debug mode a fixed loopback address with
     * port 81 is used instead, which then flows into the endpoint address built in hello.
     */
    private String getDeviceIp() {
        String deviceIP = getRemoteAddr();
        if (SharpManagerImpl.isInPortRedirectDebugMode()) {
            // In port redirect debug mode use a fixed local address and port
            deviceIP = "127.0.0.1:81";
        }
        return deviceIP;
    }

    /**
     * Returns "" on any exception, such as when the message context cannot be reached, so logging
     * and thread naming never fail because of the address lookup.
     */
    private String getRemoteAddr() {
        try {
            return getServletRequest().getRemoteAddr();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Accepts the device's login on behalf of the shared print-job account and answers with the
     * session's stored ACL. The ACL is changed in place, so later responses that use it see the
     * enabled features too.
     */
    public AuthenticateResponse authenticate(Authenticate parameters) {
        try {
            setupThreadName();

            String accountId = parameters.getUserInfo().getAccountId();

            logger.debug("SOAP Method: authenticate(accountId={}) called. RemoteAddr: {}", accountId, getRemoteAddr());

            final SharpManager sharpManager = ControllerUtils.getSharpManager(getServletContext());

            String sharpDeviceId = parameters.getDeviceInfo().getUuid();

            if (StringUtils.isBlank(sharpDeviceId)) {
                // Without this we can't keep track of the sessions
                logger.error("Sharp OSA device attempted to register with invalid device ID");
                throw new ApplicationException("Invalid OSA device ID");
            }

            // Look up the device session to get the ACL
            final SharpDeviceSession session = sharpManager.getSharpDeviceSession(sharpDeviceId);

            // The blankuser credential is always accepted; other accounts only when the workaround is enabled
            // or native user authentication is turned off
            if (SHARP_PRINT_JOB_ACCOUNT.equals(accountId)
                    || "Y".equals(sharpManager.getDeviceConfig(session, "ext-device.sharp_osa.workaround.mac-3763"))
                    || "N".equals(sharpManager.getDeviceConfig(session, "ext-device.sharp_osa.security.native-user-authentication"))
            ) {
                // Enable all the print/remote-print/pc-fax features and disable the web-setting features
                Utils.enablePrintFeatures(session.getAcl());
                Utils.enablePCFaxFeatures(session.getAcl());
                Utils.disableWebSettingFeatures(session.getAcl());

                // Nested String.valueOf yields "2000"; authorize compares the incoming account id
                // against this same string to spot jobs from this shared session.
                session.getAcl().getUserInfo().setAccountId(String.valueOf(String.valueOf(2000))); // the session is created with accountId 2000

            } else {
                // Rewrapped by the catch below, so the device sees "Error handling 'authenticate'
                // request: User authentication failed."
                throw new ApplicationException("User authentication failed.");
            }

            final AuthenticateResponse response = new AuthenticateResponse();
            // The generic data stored in the session is returned, not the generic data from this
            // request.
            response.setGeneric(session.getGeneric());    // Note we echo back the session token here.
            response.setXmlDocAcl(session.getAcl());
            return response;

        } catch (Throwable e) {
            logger.error("Error handling 'authenticate' request: {}", e.getMessage(), e);
            throw new ApplicationException("Error handling 'authenticate' request: " + e.getMessage(), e);
        } finally {
            resetThreadName();
        }
    }

    /**
     * Returns the value of the first property whose sysName matches key in any letter case,
     * looking only in print job results; it returns "" when the results are not print results or
     * nothing matches. Used for "doc-filing" and "filename".
     */
    private String getPropertiesValue(DETAILSONJOBCOMPLETEDTYPE details, String key) {
        String value = "";
        if (details.getJobResults() instanceof JOBRESULTSPRINTTYPE) {
            final JOBRESULTSPRINTTYPE jobResults = (JOBRESULTSPRINTTYPE) details.getJobResults();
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
     * Dispatches device notifications by the runtime type of their details through a
     * pattern-matching switch. Job completion drives accounting, logout ends the user's session,
     * and fatal system errors update the device status; job start and other event types are only
     * logged.
     */
    public EventResponse event(Event event) {
        try {
            setupThreadName();

            logger.debug("SOAP Method: event called. RemoteAddr: {}", getRemoteAddr());

            final SharpManager sharpManager = ControllerUtils.getSharpManager(getServletContext());

            String sharpDeviceId = event.getEventData().getDeviceInfo().getUuid();

            if (StringUtils.isBlank(sharpDeviceId)) {
                // Without this we can't keep track of the sessions
                throw new ApplicationException("Invalid OSA device ID");
            }

            final SharpDeviceSession deviceSession = sharpManager.getSharpDeviceSession(sharpDeviceId);

            // Returning early keeps events from devices that never ran hello, or whose session is
            // gone, from reaching the manager; the device still gets an answer echoing its own
            // generic data.
            if (deviceSession == null){
                // No session for this device, so just echo back the request's generic data
                logger.debug("Received an event but don't have a valid device session.");
                final EventResponse response = new EventResponse();
                response.setGeneric(event.getGeneric());
                return response;
            }

            // Type patterns pick the branch; "case null, default" at the end also absorbs events
            // that carry no details at all.
            switch (event.getEventData().getDetails()) {
                // JOB STARTED
                case DETAILSONJOBSTARTEDTYPE details: {
                    // A job start is only logged; accounting for the job begins in authorize and
                    // ends in the completion branch below.
                    logger.debug("Start job event received");
                    final String jobId = details.getMfpJobId().getJobId().getUid();
                    final EMFPJOBTYPE jobType = details.getMfpJobId().getJobId().getJobType();
                    final String jobMode = details.getJobMode() == null ? "" : details.getJobMode().getSysName();
                    logger.debug("Start {}/{} job with jobid: {}", new Object[]{jobType, jobMode, jobId});
                    break;
                }
                // JOB COMPLETED
                case DETAILSONJOBCOMPLETEDTYPE details: {
                    logger.debug("Complete job event received");
                    // The nested switch chooses by result type; each branch acts only on terminal
                    // statuses (canceled, finished, suspended, error) and ignores progress
                    // updates.
                    switch (details.getJobResults()) {
                        case JOBRESULTSCOPYTYPE jobResults: {
                            final EJOBSTATUSTYPE copyStatus = jobResults.getJobStatus().getStatus();
                            if (copyStatus == EJOBSTATUSTYPE.CANCELED ||
                                    copyStatus == EJOBSTATUSTYPE.FINISHED ||
                                    copyStatus == EJOBSTATUSTYPE.SUSPENDED ||
                                    copyStatus == EJOBSTATUSTYPE.ERROR) {
                                final String jobId = jobResults.getMfpJobId().getJobId().getUid();
                                logger.debug("Received copy event status: {}, jobId: {}", copyStatus, jobId);
                                // On error, the sheets counted from the properties and paper-out
                                // data are passed to updateJob before endJob, so the job record is
                                // adjusted before it is closed.
                                if (copyStatus == EJOBSTATUSTYPE.ERROR) {
                                    final Pair<Integer, Integer> sheetsOut = Utils.copyJobResultsToSheetsOut(jobResults.getProperties().getProperty(),
                                                                                                             jobResults.getResources().getPaperOut());
                                    // We've encountered an error on the copy job.  Need to make sure that the job cost for those pages is set to 0.
                                    sharpManager.updateJob(deviceSession, jobId, sheetsOut.get0(), sheetsOut.get1());
                                }
                                // The last argument to endJob is true only for CANCELED or
                                // FINISHED; SUSPENDED and ERROR jobs are ended with false.
                                final List<JobDetails> allCopyDetails = Utils.copyJobResultsToJobDetails(jobResults.getProperties().getProperty(),
                                        jobResults.getResources().getPaperOut());
                                // end the job by updating the job account details and resolving the printer and server costs, no reversal needed on error
                                sharpManager.endJob(deviceSession, jobId, allCopyDetails, (copyStatus == EJOBSTATUSTYPE.CANCELED ||
                                        copyStatus == EJOBSTATUSTYPE.FINISHED));
                            } else {
                                logger.debug("Received unhandled copy event: {}", copyStatus);
                            }
                            break;
                        }
                        case JOBRESULTSSCANTYPE jobResults: {
                            // The job id is read before the status check, but non-terminal scan
                            // statuses fall through without an else branch or a log line.
                            final String jobId = jobResults.getMfpJobId().getJobId().getUid();
                            final EJOBSTATUSTYPE scanStatus = jobResults.getJobStatus().getStatus();
                            if (scanStatus == EJOBSTATUSTYPE.CANCELED ||
                                    scanStatus == EJOBSTATUSTYPE.FINISHED ||
                                    scanStatus == EJOBSTATUSTYPE.SUSPENDED ||
                                    scanStatus == EJOBSTATUSTYPE.ERROR) {
                                final List<JobDetails> allJobDetails;
                                // A scan-to-HTTP job that did not finish is still ended, but with
                                // an empty detail list, so nothing is charged for it.
                                if ("JOB_MODE_SCAN_TO_HTTP".equals(jobResults.getJobMode().getSysName()) && scanStatus != EJOBSTATUSTYPE.FINISHED) {
                                    logger.debug("Ignoring unfinished scan to HTTP job. Job id={}, job status={}", jobId, scanStatus);
                                    allJobDetails = new ArrayList<>();
                                } else if (jobResults.getJobMode().getSysName().startsWith("JOB_MODE_FAX_SEND")) {
                                    logger.debug("Received fax event: {}", scanStatus);
                                    allJobDetails = Utils.faxJobResultsToJobDetails(jobResults.getProperties().getProperty(),
                                            jobResults.getResources().getPaperOut(), jobResults.getResources().getDeliveryInfo());
                                } else {
                                    logger.debug("Received scan event: {}", scanStatus);
                                    allJobDetails = Utils.scanJobResultsToJobDetails(jobResults.getProperties().getProperty(),
                                            jobResults.getResources().getPaperOut(), jobResults.getResources().getDeliveryInfo());
                                }
                                // end the job by updating the job account details and resolving the printer and server costs then release the job hold
                                sharpManager.endJob(deviceSession, jobId, allJobDetails, (scanStatus == EJOBSTATUSTYPE.CANCELED || scanStatus == EJOBSTATUSTYPE.FINISHED));
                            }
                            break;
                        }
                        case JOBRESULTSPRINTTYPE jobResults: {
                            final EJOBSTATUSTYPE printStatus = jobResults.getJobStatus().getStatus();
                            if (printStatus == EJOBSTATUSTYPE.CANCELED ||
                                    printStatus == EJOBSTATUSTYPE.FINISHED ||
                                    printStatus == EJOBSTATUSTYPE.SUSPENDED ||
                                    printStatus == EJOBSTATUSTYPE.ERROR) {
                                final String jobId = jobResults.getMfpJobId().getJobId().getUid();
                                if (printStatus == EJOBSTATUSTYPE.ERROR) {
                                    final Pair<Integer, Integer> sheetsOut = Utils.copyJobResultsToSheetsOut(jobResults.getProperties().getProperty(),
                                                                                                             jobResults.getResources().getPaperOut());
                                    // We've encountered an error on the print job.  Need to make sure that the job cost for those pages is set to 0.
                                    sharpManager.updateJob(deviceSession, jobId, sheetsOut.get0(), sheetsOut.get1());
                                }

                                // Print results are converted with the copy helper, so print pages
                                // are costed the same way as copy pages.
                                final List<JobDetails> allJobDetails = Utils.copyJobResultsToJobDetails(jobResults.getProperties().getProperty(),
                                        jobResults.getResources().getPaperOut());

                                final String jobModeName = jobResults.getJobMode().getSysName();
                                logger.debug("Job mode = {}", jobModeName);
                                // Starts as REGULAR_PRINT; only the four direct-print mode names
                                // or a recalled doc filing change it, and a null mode name falls
                                // into the default case.
                                SharpManager.SharpPrintJobMode jobMode = SharpManager.SharpPrintJobMode.REGULAR_PRINT;
                                switch (jobModeName) {
                                    case "JOB_MODE_DIRECT_PRINT_USB":
                                        jobMode = SharpManager.SharpPrintJobMode.USB;
                                        break;
                                    case "JOB_MODE_DIRECT_PRINT_FTP":
                                        jobMode = SharpManager.SharpPrintJobMode.FTP;
                                        break;
                                    case "JOB_MODE_DIRECT_PRINT_SMB":
                                        jobMode = SharpManager.SharpPrintJobMode.SMB;
                                        break;
                                    case "JOB_MODE_DIRECT_PRINT_WEB":
                                        jobMode = SharpManager.SharpPrintJobMode.WEB;
                                        break;
                                    case null, default:
                                        // But if we get a regular print job and db.param=CALL then we also have a retrieved (RECALLED) print job
                                        // any other not accounted scenarios will be treated as regular prints
                                        String docFilingValue = getPropertiesValue(details, "doc-filing");
                                        // For example, a "doc-filing" value of "recall" or "CALL"
                                        // gives RETRIEVED, while any other value, or a missing one
                                        // (""), leaves REGULAR_PRINT.
                                        if (StringUtils.endsWithIgnoreCase(docFilingValue, "CALL")) {
                                            jobMode = SharpManager.SharpPrintJobMode.RETRIEVED;
                                        }
                                        break;
                                }
                                // Only on-device print jobs are ended here
                                if (jobMode == SharpManager.SharpPrintJobMode.USB ||
                                        jobMode == SharpManager.SharpPrintJobMode.FTP ||
                                        jobMode == SharpManager.SharpPrintJobMode.SMB ||
                                        jobMode == SharpManager.SharpPrintJobMode.RETRIEVED ||
                                        jobMode == SharpManager.SharpPrintJobMode.WEB) {
                                    // Regular prints fall through here without any manager call;
                                    // only the USB, FTP, SMB, WEB and retrieved modes are closed
                                    // from this event.
                                    logger.debug("Received on-device print event: {} (jobMode={})", printStatus, jobMode);
                                    // endPrintJob runs only when endJob returns false, and it
                                    // receives the detected mode and the "filename" property,
                                    // which is "" when absent.
                                    if (sharpManager.endJob(deviceSession, jobId, allJobDetails, (printStatus == EJOBSTATUSTYPE.CANCELED || printStatus == EJOBSTATUSTYPE.FINISHED))) {
                                        // ignore job as we already have created a confirmed job for it
                                    } else {
                                        final String printJobName = getPropertiesValue(details, "filename");
                                        sharpManager.endPrintJob(deviceSession, jobId, allJobDetails, jobMode, printJobName);
                                    }
                                }
                            }
                            break;
                        }
                        // Only reprints are charged, which matches authorize, where
                        // JOB_MODE_REPRINT is the only doc filing mode that calls beginJob; other
                        // doc filing results are logged and left alone.
                        case JOBRESULTSDOCFILINGTYPE jobResults: {
                            if (jobResults.getJobMode().getSysName().equals("JOB_MODE_REPRINT")) {
                                final EJOBSTATUSTYPE docFilingStatus = jobResults.getJobStatus().getStatus();
                                if (docFilingStatus == EJOBSTATUSTYPE.CANCELED || docFilingStatus == EJOBSTATUSTYPE.FINISHED ||
                                        docFilingStatus == EJOBSTATUSTYPE.SUSPENDED || docFilingStatus == EJOBSTATUSTYPE.ERROR) {
                                    logger.debug("Received doc filing event.");
                                    final String jobId = jobResults.getMfpJobId().getJobId().getUid();
                                    if (docFilingStatus == EJOBSTATUSTYPE.ERROR) {
                                        // We've encountered an error on the job.  Need to make sure that the job cost for those pages is set to 0.
                                        final Pair<Integer, Integer> sheetsOut = Utils.copyJobResultsToSheetsOut(jobResults.getProperties().getProperty(),
                                                                                                                 jobResults.getResources().getPaperOut());
                                        sharpManager.updateJob(deviceSession, jobId, sheetsOut.get0(), sheetsOut.get1());
                                    }
                                    final List<JobDetails> allJobDetails = Utils.copyJobResultsToJobDetails(jobResults.getProperties().getProperty(),
                                            jobResults.getResources().getPaperOut());
                                    // end the job by updating the job account details and resolving the printer and server costs, no reversal needed on error
                                    sharpManager.endJob(deviceSession, jobId, allJobDetails, (docFilingStatus == EJOBSTATUSTYPE.CANCELED ||
                                            docFilingStatus == EJOBSTATUSTYPE.FINISHED));
                                }
                                break;
                            }else{
                                logger.debug("Ignoring complete event document filing job not of type reprint: {}", details.getJobResults());
                                break;
                            }
                        }
                        // Catches results that are null or of any other type, such as fax receive
                        // or unknown results.
                        case null, default:
                            logger.debug("Ignoring complete event from non-copy/fax/scan/print job: {}", details.getJobResults());
                            break;
                    }
                    break;
                }
                // Logout is ignored while the session says the integrated scan app is moving to
                // the home screen; otherwise the manager closes the user's session.
                case DETAILSONUSERLOGOUTTYPE details: { // USER_LOGOUT
                    // Typically sent when the user logs out at the device.
                   if(deviceSession.isScanAppToHome()) {
                       // Don't update the device status at this point in case it messes up the ISA transition.
                       logger.debug("Ignoring user logout event. Integrated scan app is transitioning.");
                       break;
                   }
                    logger.debug("User logout event received");
                    sharpManager.handleLogout(deviceSession);
                    break;
                }
                // Only FATAL errors count. For example, FATAL "A", a non-fatal "B" and FATAL "C"
                // give "Sharp OSA device reported error: A C", and if no error is fatal the device
                // status is left unchanged.
                case DETAILSONSYSTEMERRORTYPE errorDetails: {
                    final StringBuilder msg = new StringBuilder();
                    for (ERRORTYPE error : errorDetails.getErrorList().getError()) {
                        if (error.getSeverity() == EOSAERRORSEVERITYTYPE.FATAL) {
                            // Adds a space before every description except the first, so the
                            // joined text has no leading space.
                            if (!msg.isEmpty()) msg.append(' ');
                            msg.append(error.getDescription());
                        }
                    }
                    if (!msg.isEmpty()) {
                        logger.debug("System error event received");
                        final String errorMsg = "Sharp OSA device reported error: " + msg;
                        logger.error(errorMsg);
                        sharpManager.updateDeviceStatus(deviceSession, errorMsg);
                    }
                    break;
                }
                case null, default:
                    logger.debug("Ignoring event of type {}", event.getEventData().getDetails());
            }

            // Handled events are answered with the session's stored generic data rather than the
            // one from the request.
            final EventResponse response = new EventResponse();
            response.setGeneric(deviceSession.getGeneric());
            return response;

        } catch (Throwable e) {
            logger.error("Error handling 'event' request: {}", e.getMessage(), e);
            throw new ApplicationException("Error handling 'event' request: " + e.getMessage(), e);
        } finally {
            resetThreadName();
        }
    }

    /**
     * Decides per job type whether to start accounting and what limits the device should enforce.
     * Copy, scan, on-device print and reprint go through beginJob; network print calls
     * beginPrintJob; everything else gets the device's limits with the unlimited setting applied.
     */
    public AuthorizeResponse authorize(Authorize parameters) {
        try {
            setupThreadName();
            final String jobId = parameters.getMfpJobId().getJobId().getUid();
            final EMFPJOBTYPE jobType = parameters.getMfpJobId().getJobId().getJobType();
            // Defaults to "" when settings or mode are missing, so the startsWith and equals
            // checks below need no null handling.
            final String jobMode = parameters.getJobSettings() != null && parameters.getJobSettings().getJobMode() != null
                    ? parameters.getJobSettings().getJobMode().getSysName() : "";
            // The account id the device sends here is the login session id; it is passed on to
            // beginJob and beginPrintJob and compared with "2000" below.
            final String sessionId = parameters.getUserInfo().getAccountId();
            // The guard avoids building the argument array when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("SOAP Method: authorize called. Job type: {}, Job mode: {}, sessionId: {}, jobId: {} RemoteAddr: {}",
                        new Object[]{jobType, jobMode, sessionId, jobId, getRemoteAddr()});
            }

            final SharpManager sharpManager = ControllerUtils.getSharpManager(getServletContext());

            String sharpDeviceId = parameters.getDeviceInfo().getUuid();
            if (StringUtils.isBlank(sharpDeviceId)) {
                // Without this we can't keep track of the sessions
                logger.error("Sharp OSA device attemted to register with invalid device ID");
                throw new ApplicationException("Invalid OSA device ID");
            }

            final SharpDeviceSession deviceSession = sharpManager.getSharpDeviceSession(sharpDeviceId);

            final AuthorizeResponse response = new AuthorizeResponse();
            // The session's generic data is set first, so every branch below returns it.
            response.setGeneric(deviceSession.getGeneric());

            if (jobType.equals(EMFPJOBTYPE.COPY) ||
                    jobType.equals(EMFPJOBTYPE.SCAN) ||
                    Utils.isOnDevicePrint(jobType, jobMode)) {
                logger.debug("Copy/scan/fax/device print authorize request detected on device: {}", deviceSession);
                //Job mode "JOB_MODE_PC_FAX_SEND" indicates the job is sent from the PC Fax printer driver
                if (jobMode.startsWith("JOB_MODE_PC_FAX_SEND")) {
                    logger.debug("PC Fax print job detected");
                    // The session's limits are cloned before being made unlimited, so the document
                    // stored at hello stays as it was for later jobs.
                    final LIMITSDOCTYPE unlimitedLimits = Utils.cloneDeviceLimits(deviceSession.getLimits());
                    Utils.enableUnlimitedDeviceLimits(unlimitedLimits);
                    response.setXmlDocLimits(unlimitedLimits);
                }
                else if (sessionId.equals(String.valueOf(String.valueOf(2000))) && (jobMode.startsWith("JOB_MODE_BROADCAST") || jobMode.equals("JOB_MODE_E_MAIL_SEND"))){
                    //Broadcast-Fax and E-mail jobs from the blank-user session get unlimited limits.
                    //"JOB_MODE_BROADCAST" indicates the job is broadcast-fax.
                    //"JOB_MODE_E_MAIL_SEND" indicates the job is e-mail send
                    if (jobMode.startsWith("JOB_MODE_BROADCAST")) {
                        logger.debug("Broadcast Fax job detected");
                    }
                    else if (jobMode.equals("JOB_MODE_E_MAIL_SEND")) {
                        logger.debug("Send to email job detected");
                    }

                    final LIMITSDOCTYPE unlimitedLimits = Utils.cloneDeviceLimits(deviceSession.getLimits());
                    Utils.enableUnlimitedDeviceLimits(unlimitedLimits);
                    response.setXmlDocLimits(unlimitedLimits);
                }
                else {
                    // A failed beginJob is only logged: its limits are still applied, so what the
                    // device may do comes from the returned limits, not from the success flag.
                    final SharpManager.BeginJobResponse beginJobResponse = sharpManager.beginJob(deviceSession, jobId, jobType, jobMode, sessionId);
                    if (!beginJobResponse.isSuccess()) {
                        logger.debug("begin job returned failure.");
                    }
                    // The third argument is true only for an OSA 4 or newer device whose
                    // configuration does not allow limiting jobs.
                    Utils.applyLimitsToResponse(response,
                                                beginJobResponse.getLimits(),
                                                deviceSession.isDeviceOSA4OrNewer() && !sharpManager.isAllowLimitJobs(deviceSession));
                }
            } else if (jobType.equals(EMFPJOBTYPE.DOCFILING)) {
                logger.debug("Docoument Filing job authorize request detected on device: {}", deviceSession);
                // Docfiling covers many modes - only reprint is charged
                if (jobMode.equals("JOB_MODE_REPRINT")) {
                    // Unlike the copy/scan branch, the third argument here depends only on the OSA
                    // version and ignores the allow-limit-jobs setting.
                    final SharpManager.BeginJobResponse beginCopyResponse = sharpManager.beginJob(deviceSession, jobId, jobType, jobMode, sessionId);
                    if (!beginCopyResponse.isSuccess()) {
                        logger.debug("being job returned failure.");
                    }
                    Utils.applyLimitsToResponse(response,
                            beginCopyResponse.getLimits(),
                            deviceSession.isDeviceOSA4OrNewer());

                } else {
                    // Every other doc filing mode is treated as scan to HDD: no job is begun and
                    // the device's limits are returned with the unlimited setting applied.
                    logger.debug("Scan to HDD so no limits");
                    final LIMITSDOCTYPE unlimitedLimits = Utils.cloneDeviceLimits(deviceSession.getLimits());
                    Utils.enableUnlimitedDeviceLimits(unlimitedLimits);
                    response.setXmlDocLimits(unlimitedLimits);
                }
            } else if (jobType.equals(EMFPJOBTYPE.PRINT)){
                // Network Print - called to start the print job.
                logger.debug("Network print job authorize request detected on device: {}", deviceSession);
                // Network print jobs are not limited here, so pass in an unlimited limits object
                final LIMITSDOCTYPE unlimitedLimits = Utils.cloneDeviceLimits(deviceSession.getLimits());
                // Network prints get the unlimited setting first, and beginPrintJob then runs
                // without its result affecting the response.
                Utils.enableUnlimitedDeviceLimits(unlimitedLimits);
                response.setXmlDocLimits(unlimitedLimits);
                sharpManager.beginPrintJob(deviceSession, jobId, sessionId);
            } else {
                // For other authorize request types
                logger.debug("Other authorize request {} detected on device: {}", parameters.getMfpJobId().getJobId().getJobType(), deviceSession);

                // Any job type not matched above is let through with the unlimited setting and no
                // accounting call.
                final LIMITSDOCTYPE unlimitedLimits = Utils.cloneDeviceLimits(deviceSession.getLimits());
                Utils.enableUnlimitedDeviceLimits(unlimitedLimits);
                response.setXmlDocLimits(unlimitedLimits);
            }

            // Walks the limits document chosen by the branch above, only to log each limit value;
            // it does not change the response.
            for (final LIMITSTYPE limits : response.getXmlDocLimits().getLimits()) {
                for (final PROPERTYLIMITTYPE propertyLimit : limits.getProperty()) {
                    for (final LIMITTYPE limit : propertyLimit.getLimit()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("LIMITS:{} PROPERTY:{} LIMIT:{}  = {}",
                                    new Object[]{limits.getSysName(), propertyLimit.getSysName(), limit.getSysName(), limit.getValue()});
                        }
                    }
                }
            }

            return response;
        } catch (Throwable e) {
            logger.error("Error handling 'authorize' request: {}", e.getMessage(), e);
            throw new ApplicationException("Error handling 'authorize' request: " + e.getMessage(), e);
        } finally {
            resetThreadName();
        }
    }

    /**
     * Returns the logged-in user's name, display name, email and, on secure connections, cached
     * password for a login session id. It throws for malformed requests but returns null when the
     * device, login session or user cannot be found.
     */
    public GetUserInfoResponse getUserInfo(GetUserInfo parameters) {
        try {
            setupThreadName();

            logger.debug("SOAP Method: getUserInfo called  RemoteAddr: {}", getRemoteAddr());

            final SharpManager sharpManager = ControllerUtils.getSharpManager(getServletContext());

            if (parameters.getArg() == null) {
                throw new ApplicationException("Missing getUserInfo argument.");
            }
            if (parameters.getArg().getDeviceInfo() == null) {
                throw new ApplicationException("Missing getUserInfo device info parameter.");
            }

            final String sharpDeviceId = parameters.getArg().getDeviceInfo().getUuid();
            if (StringUtils.isBlank(sharpDeviceId)) {
                // Without this we can't keep track of the sessions
                throw new ApplicationException("Invalid OSA device ID.");
            }

            final SharpDeviceSession deviceSession = sharpManager.getSharpDeviceSession(sharpDeviceId);

            if (deviceSession == null) {
                logger.debug("Received getUserInfo but don't have a valid device session for deviceId={}", sharpDeviceId);
                // A null return here, unlike the exceptions above, is not logged as an error and
                // is not wrapped by the catch.
                return null;
            }

            // The account id is the login session id, which is looked up inside this device's
            // session rather than globally.
            final String accountId = parameters.getArg().getUserInfo().getAccountId();
            final SharpLoginSession jobLogin = deviceSession.getLoginSessionById(accountId);

            if (jobLogin == null) {
                logger.debug("No user associated with sessionId={}", accountId);
                return null;
            }

            final SharpManager.LoggedInUserDetails userDetails = sharpManager.getUserDetails(jobLogin);

            if (userDetails == null) {
                logger.debug("No user associated with jobLogin={}", jobLogin);
                return null;
            }

            final GetUserInfoResponse response = new GetUserInfoResponse();
            response.setGeneric(parameters.getGeneric());
            response.setUserInfo(new CREDENTIALSTYPE());
            response.getUserInfo().setAccountId(accountId);

            final PROPERTYTYPE loginNameProp = new PROPERTYTYPE();
            loginNameProp.setSysName("login-name");
            // A username cached on the login session takes precedence over the one from the user
            // details.
            loginNameProp.setValue(jobLogin.getCachedUsername() == null ? userDetails.getUsername() : jobLogin.getCachedUsername());
            //we display the full name (if any). Otherwise display the username
            String displayName = userDetails.getFullName();
            // StringUtils.isEmpty treats both null and "" as empty, so either falls back to the
            // username, while a full name made only of spaces is kept.
            if (StringUtils.isEmpty(displayName)) {
                displayName = userDetails.getUsername();
            }
            final PROPERTYTYPE displayNameProp = new PROPERTYTYPE();
            displayNameProp.setSysName("display-name");
            displayNameProp.setValue(displayName);

            final PROPERTYTYPE emailAddrProp = new PROPERTYTYPE();
            emailAddrProp.setSysName("email-address");
            emailAddrProp.setValue(userDetails.getEmailAddress());

            response.getUserInfo().setMetadata(new OPAQUEDATATYPE());
            response.getUserInfo().getMetadata().getAny().add(loginNameProp);
            response.getUserInfo().getMetadata().getAny().add(displayNameProp);
            response.getUserInfo().getMetadata().getAny().add(emailAddrProp);

            // The password is added only when this call arrived over TLS and the login session
            // actually cached one; otherwise the property is left out entirely.
            if (getServletRequest().isSecure() && jobLogin.getCachedPassword() != null) {
                final PROPERTYTYPE passwordProp = new PROPERTYTYPE();
                passwordProp.setSysName("password");
                passwordProp.setValue(jobLogin.getCachedPassword());
                response.getUserInfo().getMetadata().getAny().add(passwordProp);
            }
            return response;

        } catch (Throwable e) {
            logger.error("Error handling 'getUserInfo' request: {}", e.getMessage(), e);
            throw new ApplicationException("Error handling 'getUserInfo' request: " + e.getMessage(), e);
        } finally {
            resetThreadName();
        }
    }

    /**
     * Like the other "not handled" operations, this logs and returns null without renaming the
     * thread or checking the device.
     */
    @Override
    public CancelJobResponse cancelJob(CancelJob arg0) {
        logger.debug("SOAP Method: cancelJob called (not handled). RemoteAddr: {}", getRemoteAddr());
        return null;
    }

    @Override
    public CloseJobResponse closeJob(CloseJob arg0) {
        logger.debug("SOAP Method: closeJob called (not handled). RemoteAddr: {}", getRemoteAddr());
        return null;
    }

    @Override
    public CreateJobResponse createJob(CreateJob arg0) {
        logger.debug("SOAP Method: createJob called (not handled). RemoteAddr: {}", getRemoteAddr());
        return null;
    }

    @Override
    public EnableDeviceResponse enableDevice(EnableDevice arg0) {
        logger.debug("SOAP Method: enableDevice called (not handled). RemoteAddr: {}", getRemoteAddr());
        return null;
    }

    @Override
    public ExecuteJobResponse executeJob(ExecuteJob arg0) {
        logger.debug("SOAP Method: executeJob called (not handled). RemoteAddr: {}", getRemoteAddr());
        return null;
    }

    @Override
    public GetJobResultsResponse getJobResults(GetJobResults arg0) {
        /* The getJobResults method is used to retrieve history records of a given MFP job from a specified device.
           The job started and job completed events are used instead.
         */
        logger.debug("SOAP Method: getJobResults called (not handled). RemoteAddr: {}", getRemoteAddr());
        return null;
    }

    @Override
    public GetJobSettableElementsResponse getJobSettableElements(GetJobSettableElements arg0) {
        logger.debug("SOAP Method: getJobSettableElements called (not handled). RemoteAddr: {}", getRemoteAddr());
        return null;
    }

    /**
     * Answers a liveness check by echoing the request's generic data; it does not look up or
     * change any device session.
     */
    public AliveResponse alive(Alive arg0) {
        logger.debug("SOAP Method: Alive called. RemoteAddr: {}", getRemoteAddr());
        AliveResponse r = new AliveResponse();
        r.setGeneric(arg0.getGeneric());
        return r;
    }

    public AuthorizeExResponse authorizeEx(AuthorizeEx arg0) {
        logger.debug("SOAP Method: AuthorizeEx called (not handled). RemoteAddr: {}", getRemoteAddr());
        return null;
    }

    /**
     * Handles a card swipe: decodes the card number, pushes a login page carrying it to the
     * device's UI session, then ends the call with a SOAP fault. It has no catch-all, so any
     * exception leaves unwrapped, and only the thread name is restored.
     */
    public NotifyUserCredentialsResponse notifyUserCredentials(NotifyUserCredentials credentials) {
        try {
            setupThreadName();
            logger.debug("SOAP Method:  notifyUserCredentials called from RemoteAddr: {}, processing the swipe card event", getRemoteAddr());

            String deviceId = credentials.getDeviceInfo().getUuid();

            if (StringUtils.isBlank(deviceId)) {
                logger.error("OSA device attempted to register with invalid device ID");
                throw new ApplicationException("Invalid OSA device ID");
            }

            // The first metadata element's first child must hold a non-empty text value; an empty
            // metadata list fails the first test before the child is read.
            if (credentials.getUserInfo().getMetadata().getAny().isEmpty() ||
                    StringUtils.isEmpty(credentials.getUserInfo().getMetadata().getAny().getFirst().getFirstChild().getNodeValue())) {
                logger.debug("Received notifyUserCredentials but don't have valid identification information");
                throw new ApplicationException("Invalid identification information");
            }

            // The node value is Base64 decoded and read as UTF-8; input that is not valid Base64
            // makes the decoder throw IllegalArgumentException, which propagates as is.
            String cardNo = new String(Base64.getDecoder().decode(credentials.getUserInfo().getMetadata().getAny().getFirst().getFirstChild().getNodeValue()), StandardCharsets.UTF_8);
            SharpDeviceSession deviceSession = getDeviceSession(deviceId);
            if (deviceSession == null) {
                logger.debug("Invalid device session for deviceId={}", deviceId);
                return null;
            }

            // The card number is URL-encoded, so for example "12 34" is sent as "12+34"; the UI
            // session id and device id are appended without encoding.
            StringBuilder url = new StringBuilder();
            url.append(deviceSession.getOSADeviceTypeURLPrefix())
                    .append("controller/")
                    .append(new LoginUserPassController().getPageName())
                    .append("?cardNo=")
                    .append(URLEncoder.encode(cardNo, StandardCharsets.UTF_8))
                    .append("&UISessionId=")
                    .append(deviceSession.getUiSessionId())
                    .append("&DeviceId=")
                    .append(deviceId);

            logger.debug("URL for card authentication request is: {}", url);

            // The device is told to show the login page before this call returns, so the swipe is
            // turned into a page load on the panel.
            SoapOutbound outbound = new SoapOutbound(deviceSession);
            outbound.showURLScreen(deviceSession.getUiSessionId(), url.toString());
            // SOAPFaultException is unchecked and is not a SOAPException, so once the fault is
            // created it leaves this method past the catch; the normal response is built only if
            // the SAAJ factory itself fails.
            try {
                // After the card has been handled, respond with a SOAP fault
                throw new SOAPFaultException(SOAPFactory.newInstance("SOAP 1.1 Protocol").createFault());
            } catch (SOAPException e) {
                // The fault could not be created, so send a normal response instead
                logger.debug("Finished processing the notifyUserCredentials from RemoteAddr: {}", getRemoteAddr());
                final NotifyUserCredentialsResponse resp = new NotifyUserCredentialsResponse();
                resp.setGeneric(credentials.getGeneric());
                return resp;
            }
        } finally {
            resetThreadName();
        }
    }

    /**
     * Same lookup by uuid that the other handlers do inline, through the manager from the servlet
     * context.
     */
    private SharpDeviceSession getDeviceSession(String deviceId) {
        final SharpManager sharpManager = ControllerUtils.getSharpManager(getServletContext());
        return sharpManager.getSharpDeviceSession(deviceId);
    }

    public SetDeviceContextResponse setDeviceContext(SetDeviceContext arg0) {
        logger.debug("SOAP Method: setDeviceContext called (not handled). RemoteAddr: {}", getRemoteAddr());
        return null;
    }

    @Override
    public GetJobStatusResponse getJobStatus(GetJobStatus arg0) {
        logger.debug("SOAP Method: getJobStatus called (not handled). RemoteAddr: {}", getRemoteAddr());
        return null;
    }

    public GetTotalCountersResponse getTotalCounters(GetTotalCounters arg0) {
        /* Only device properties are returned (no cost related information), so this is not used.
         */
        logger.debug("SOAP Method: getTotalCounters called (not handled). RemoteAddr: {}", getRemoteAddr());
        return null;
    }

    @Override
    public SetJobElementsResponse setJobElements(SetJobElements arg0) {
        logger.debug("SOAP Method: setJobElements called (not handled). RemoteAddr: {}", getRemoteAddr());
        return null;
    }

    @Override
    public ShowScreenResponse showScreen(ShowScreen arg0) {
        logger.debug("SOAP Method: showScreen called (not handled). RemoteAddr: {}", getRemoteAddr());
        return null;
    }

    @Override
    public SubscribeResponse subscribe(Subscribe arg0) {
        logger.debug("SOAP Method: subscribe called (not handled). RemoteAddr: {}", getRemoteAddr());
        // The subscribe method is used to subscribe to an event which is generated by a given MFP application.
        return null;
    }

    public GetLoginUserResponse getLoginUser(GetLoginUser arg0) {
        // The getLoginUser method is used to retrieve the user information of the currently logged in user.
        logger.debug("SOAP Method: getLoginUser called (not handled). RemoteAddr: {}", getRemoteAddr());
        return null;
    }

    @Override
    public GetDeviceSettingsResponse getDeviceSettings(GetDeviceSettings arg0) {
        logger.debug("SOAP Method: getDeviceSettings called (not handled). RemoteAddr: {}", getRemoteAddr());
        return null;
    }

    @Override
    public NotifyReadEndResponse notifyReadEnd(NotifyReadEnd arg0) {
        logger.debug("SOAP Method: notifyReadEnd called (not handled). RemoteAddr: {}", getRemoteAddr());
        return null;
    }

    private void setupThreadName() {
        final String origName = Thread.currentThread().getName();
        _originalThreadName.set(origName);
        Thread.currentThread().setName("sharp-soap " + getRemoteAddr() + " " + origName);
    }

    /**
     * Restores the saved name; the null check leaves the name alone on a thread where
     * setupThreadName never ran.
     */
    private void resetThreadName() {
        final String origName = _originalThreadName.get();
        if (origName != null) {
            Thread.currentThread().setName(origName);
        }
    }
}
