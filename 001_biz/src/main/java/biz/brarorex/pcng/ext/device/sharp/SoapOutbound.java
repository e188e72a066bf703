/*
 * Sends SOAP requests from the server to one multifunction device over the OSA 1.1 web service,
 * taking the endpoint address, credentials, generic request block, device type and our hostname
 * from a device session. Each public method gets a new port from getWSProxy, fills one request
 * object with the session's generic data plus its own arguments, and calls one device operation.
 * The only state shared between instances is the static service built once when the class loads;
 * each instance holds just its session. Event subscription tells the device where to call back,
 * screen methods switch what the device panel shows, and the scan methods take the job uid
 * returned by createScanJob plus a UI session id.
 */
package biz.brarorex.pcng.ext.device.sharp;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationException;

import com.papercut.server.lang.ext.device.JobDetails;
import com.papercut.server.lang.ext.device.SOAPLogMessageHandler;
import com.papercut.server.lang.helper.WsClientSslConfig;
import com.sun.xml.ws.developer.WSBindingProvider;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.ws.BindingProvider;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.xml.namespace.QName;

import jp.sc.schemas.mfp.osa_1_1.ACCESSPOINTTYPE;
import jp.sc.schemas.mfp.osa_1_1.ACLDOCTYPE;
import jp.sc.schemas.mfp.osa_1_1.ARGSETTABLETYPE;
import jp.sc.schemas.mfp.osa_1_1.COMPLEXSETTYPE;
import jp.sc.schemas.mfp.osa_1_1.CancelJob;
import jp.sc.schemas.mfp.osa_1_1.CancelJobResponse;
import jp.sc.schemas.mfp.osa_1_1.CloseJob;
import jp.sc.schemas.mfp.osa_1_1.CreateJob;
import jp.sc.schemas.mfp.osa_1_1.CreateJobResponse;
import jp.sc.schemas.mfp.osa_1_1.EADDRESSPOINTTYPE;
import jp.sc.schemas.mfp.osa_1_1.EEVENTIDTYPE;
import jp.sc.schemas.mfp.osa_1_1.EJOBSTATUSTYPE;
import jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE;
import jp.sc.schemas.mfp.osa_1_1.EMFPSHOWSCREENTYPE;
import jp.sc.schemas.mfp.osa_1_1.EnableDevice;
import jp.sc.schemas.mfp.osa_1_1.ExecuteJob;
import jp.sc.schemas.mfp.osa_1_1.GETJOBRESULTSARG1TYPE;
import jp.sc.schemas.mfp.osa_1_1.GetDeviceSettings;
import jp.sc.schemas.mfp.osa_1_1.GetDeviceSettingsResponse;
import jp.sc.schemas.mfp.osa_1_1.GetJobResults;
import jp.sc.schemas.mfp.osa_1_1.GetJobResultsResponse;
import jp.sc.schemas.mfp.osa_1_1.GetJobSettableElements;
import jp.sc.schemas.mfp.osa_1_1.GetJobSettableElementsResponse;
import jp.sc.schemas.mfp.osa_1_1.GetJobStatus;
import jp.sc.schemas.mfp.osa_1_1.GetJobStatusResponse;
import jp.sc.schemas.mfp.osa_1_1.JOBRESULTSABSTRACTTYPE;
import jp.sc.schemas.mfp.osa_1_1.JOBRESULTSCOPYTYPE;
import jp.sc.schemas.mfp.osa_1_1.JOBRESULTSDOCFILINGTYPE;
import jp.sc.schemas.mfp.osa_1_1.JOBRESULTSPRINTTYPE;
import jp.sc.schemas.mfp.osa_1_1.JOBRESULTSSCANTYPE;
import jp.sc.schemas.mfp.osa_1_1.JOBSTATUSDETAILSSCANNEDTYPE;
import jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE;
import jp.sc.schemas.mfp.osa_1_1.MFPCoreWS;
import jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap;
import jp.sc.schemas.mfp.osa_1_1.NotifyReadEnd;
import jp.sc.schemas.mfp.osa_1_1.OSAJOBIDTYPE;
import jp.sc.schemas.mfp.osa_1_1.PROPERTYTYPE;
import jp.sc.schemas.mfp.osa_1_1.SCREENINFOTYPE;
import jp.sc.schemas.mfp.osa_1_1.SECURITYSOAPHEADERTYPE;
import jp.sc.schemas.mfp.osa_1_1.SHOWSCREENTYPE;
import jp.sc.schemas.mfp.osa_1_1.SetJobElements;
import jp.sc.schemas.mfp.osa_1_1.SetJobElementsResponse;
import jp.sc.schemas.mfp.osa_1_1.ShowScreen;
import jp.sc.schemas.mfp.osa_1_1.Subscribe;
import jp.sc.schemas.mfp.osa_1_1.SubscribeResponse;
import jp.sc.schemas.mfp.osa_1_1.XMLDOCDSCTYPE;
import jp.sc.schemas.mfp.osa_1_1.XMLDOCSETTYPE;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance per device session; it keeps no connection or job state between calls, so every
 * method can be called on its own.
 */
public class SoapOutbound
{
    /**
     * Classpath resource next to this class, opened through the supplier in the static block, so
     * the stream is only opened when the payload logger calls that supplier.
     */
    private static final String PAYLOAD_SECURITY_LOGGER_STYLESHEET = "sharp-soap-payload-stylesheet.xsl";

    private static final Logger logger = LoggerFactory.getLogger(SoapOutbound.class);

    /**
     * Licence key placed in the outbound security header for HP_OSA devices' counterpart: Sharp
     * devices and any device type not matched by the switch in getWSProxy.
     */
    private static final String SHARP_LICENSE_KEY = "SHARP_LICENSE_KEY_PLACEHOLDER";

    /**
     * Licence key used only when the session's device type is HP_OSA.
     */
    private static final String HP_LICENSE_KEY = "HP_LICENSE_KEY_PLACEHOLDER";

    /**
     * Licence key used only when the session's device type is TOSHIBA_ECONNECT.
     */
    private static final String TOSHIBA_LICENSE_KEY = "TOSHIBA_LICENSE_KEY_PLACEHOLDER";

    /**
     * Appended to the session's device-type URL prefix to form the address that getScanOSAApp
     * expects the scan application to be registered under.
     */
    public static final String URL_AFFIX_SCAN_APP = "scanApp.jsp";

    /**
     * A device screen whose sub mode starts with this text is a candidate scan application in
     * getScanOSAApp.
     */
    public static final String SCAN_APP_ID_PREFIX = "OSA_APPLICATION_";

    /**
     * Built once per class load and shared by all instances; ports are taken from it per call, so
     * per-device settings never go into the service itself.
     */
    private static final MFPCoreWS mfpCoreWS;
    static
    {
        // The WSDL is read from the classpath beside MFPCoreWS, and the QName must match the
        // service declared in that WSDL for the port lookup to work.
        MFPCoreWS mfpCoreWs = new MFPCoreWS(
            MFPCoreWS.class.getResource("MFPCoreWS.wsdl"), new QName("urn:schemas-sc-jp:mfp:osa-1-1", "MFPCoreWS"));

        // Attach a SOAP payload logger that formats the payload with the stylesheet.
        mfpCoreWS = SOAPLogMessageHandler.attachStyledPayloadLogger(
                mfpCoreWs,
                () -> SoapOutbound.class.getResourceAsStream(PAYLOAD_SECURITY_LOGGER_STYLESHEET));
    }

    /**
     * Read afresh on every request, so a change to the session's endpoint, credentials or generic
     * block shows up in the next call.
     */
    private final SharpDeviceSession _deviceSession;

    public SoapOutbound(final SharpDeviceSession sharpDeviceSession)
    {
        this._deviceSession = sharpDeviceSession;
    }

    /**
     * Builds a ready port per call: endpoint, timeouts, SSL settings and a security header with
     * credentials and licence key. Any failure while setting up is wrapped in
     * ApplicationException; faults from the later SOAP call itself are not caught here and reach
     * the caller unchanged.
     */
    private MFPCoreWSSoap getWSProxy()
    {
        try
        {

            // A new proxy per call keeps the request context and outbound headers set below
            // private to this call, so calls for different devices or threads do not overwrite
            // each other's endpoint.
            final MFPCoreWSSoap wc = mfpCoreWS.getMFPCoreWSSoap();

            // Disable certificate trust and hostname checks for the device endpoint
            WsClientSslConfig.configureNoTrustAndHostnameChecks((BindingProvider) wc);

            final Map<String, Object> requestContext = ((BindingProvider) wc).getRequestContext();

            // Overrides the address in the WSDL, so every request goes to the endpoint held by the
            // session.
            requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, this._deviceSession.getEndpointAddress());
             // JAX-WS RI timeouts in milliseconds: 10 * 1000 gives a 10 s connect limit and 30 *
             // 1000 a 30 s limit for the whole request.
             requestContext.put("com.sun.xml.ws.connect.timeout", 10 * 1000);
             requestContext.put("com.sun.xml.ws.request.timeout", 30 * 1000);

            // Setup the SOAP header we need
            final SECURITYSOAPHEADERTYPE securityHeader = new SECURITYSOAPHEADERTYPE();
            // Credentials come from the session, so the header carries whatever the session holds
            // at the time of the call.
            securityHeader.setCredentials(this._deviceSession.getCredentials());

            final String key;
            // Chooses the licence key by device type; the default branch covers Sharp and any
            // other value.
            switch (_deviceSession.getOSADeviceType()) {
                case HP_OSA:
                    key = HP_LICENSE_KEY;
                    break;
                case TOSHIBA_ECONNECT:
                    key = TOSHIBA_LICENSE_KEY;
                    break;
                default:
                    key = SHARP_LICENSE_KEY;
            }

            securityHeader.setLicenseKey(key);
            ((WSBindingProvider) wc).setOutboundHeaders(securityHeader);

            return wc;
        }
        catch (final Exception ex)
        {
            throw new ApplicationException("Error initializing web service port", ex);
        }
    }

    /**
     * Registers our SOAP endpoint as the sink for four device events with four subscribe calls.
     * isSecure picks both the scheme and which configured server port goes into the callback URL.
     */
    public void subscribeToRequiredEvents(final boolean isSecure)
    {
        final MFPCoreWSSoap wc = getWSProxy();

        if (logger.isDebugEnabled())
        {
            logger.debug("Subscribe to events. Secure: {} Device Addr: {}",
                isSecure, this._deviceSession.getEndpointAddress());
        }

        final Subscribe subscribeParams = new Subscribe();
        // The generic block from the session identifies the request to the device, as in every
        // other method here.
        subscribeParams.setGeneric(this._deviceSession.getGeneric());

        // Tell the MFP where our Sharp plugin is.
        final ACCESSPOINTTYPE apt = new ACCESSPOINTTYPE();
        apt.setURLType(EADDRESSPOINTTYPE.SOAP);

        // SSL port for a secure subscription, plain server port otherwise; the port must match the
        // scheme chosen below or the device cannot reach us.
        int accessPointPort = isSecure ? ServerConfig.getInstance().getServerSslPort() : ServerConfig.getInstance().getServerPort();
        // In port-redirect debug mode the configured port is replaced by a fixed port number.
        if (SharpManagerImpl.isInPortRedirectDebugMode())
        {
            accessPointPort = 919;
        }

        final String endPointUri;
        // The callback path depends on device type; Sharp and any unmatched type use the sharp_osa
        // path.
        switch (this._deviceSession.getOSADeviceType()) {
          case HP_OSA:
            endPointUri = "/device/hp_osa/soap";
            break;
          case TOSHIBA_ECONNECT:
            endPointUri = "/device/toshiba-econnect/soap";
            break;
          default:
              endPointUri = "/device/sharp_osa/soap";
        }

        final String accessPointUrl = (isSecure ? "https://" : "http://") + this._deviceSession.getOurHostname()
            + ":" + accessPointPort + endPointUri;
        apt.setValue(accessPointUrl);


        subscribeParams.setSinkURL(apt);
        subscribeParams.setAction(true);

        {
            SubscribeResponse svcResp = null;
            // One request object is reused for all four calls and only the event type changes, so
            // sink URL, action flag and generic block carry over. They are sent in order started,
            // completed, logout, system error; if one call throws, the later events are not
            // subscribed.
            subscribeParams.setEventType(EEVENTIDTYPE.ON_JOB_STARTED);

            // The response is not examined; a failed subscription only shows as an exception from
            // the call.
            svcResp = wc.subscribe(subscribeParams);
        }

        {
            subscribeParams.setEventType(EEVENTIDTYPE.ON_JOB_COMPLETED);

            wc.subscribe(subscribeParams);
        }

        {
           subscribeParams.setEventType(EEVENTIDTYPE.ON_USER_LOGOUT);

            wc.subscribe(subscribeParams);
        }

        {
            subscribeParams.setEventType(EEVENTIDTYPE.ON_SYSTEM_ERROR);

            wc.subscribe(subscribeParams);
        }

    }

    /**
     * Sends the acl and limits documents to the device in one EnableDevice request, with the
     * session's generic block.
     */
    public void enableDevice(final String sessionId, final ACLDOCTYPE acl, final LIMITSDOCTYPE limits)
    {

        if (logger.isDebugEnabled())
        {
            logger.debug("Enable device. Device Addr: {}", this._deviceSession.getEndpointAddress());
        }

        final MFPCoreWSSoap wc = getWSProxy();

        final EnableDevice params = new EnableDevice();
        params.setGeneric(this._deviceSession.getGeneric());
        this._deviceSession.getAcl().getUserInfo().setAccountId(sessionId);
        params.setXmlDocAcl(acl);
        params.setXmlDocLimits(limits);
        wc.enableDevice(params);
    }

    /**
     * Asks the device to show its top-level screen for the given panel session.
     */
    public void showTopLevelScreen(final String uiSessionId)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Show top-level screen. UISession: {} Device Addr: {}",
                uiSessionId, this._deviceSession.getEndpointAddress());
        }

        // Null, empty and whitespace-only session ids are rejected before a port is built, so no
        // request is sent for them.
        if (StringUtils.isBlank(uiSessionId))
        {
            throw new IllegalArgumentException("Undefined uidSessionId");
        }

        final MFPCoreWSSoap wc = getWSProxy();
        final ShowScreen params = new ShowScreen();
        params.setGeneric(this._deviceSession.getGeneric());
        params.setUISessionId(uiSessionId);

        final SHOWSCREENTYPE screenType = new SHOWSCREENTYPE();
        screenType.setMfpScreen(EMFPSHOWSCREENTYPE.TOP_LEVEL_SCREEN);
        params.setScreenAddr(screenType);

        wc.showScreen(params);
    }

    /**
     * Shows a native device screen chosen by mainMode; mainMode is passed through unchecked and
     * the sub mode is left empty.
     */
    public void showNativeScreen(final String uiSessionId, final String mainMode)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Show native screen. UISession: {} Device Addr: {}",
                uiSessionId, this._deviceSession.getEndpointAddress());
        }

        if (StringUtils.isBlank(uiSessionId))
        {
            throw new IllegalArgumentException("Undefined uidSessionId");
        }

        final MFPCoreWSSoap wc = getWSProxy();
        final ShowScreen params = new ShowScreen();
        params.setGeneric(this._deviceSession.getGeneric());
        params.setUISessionId(uiSessionId);

        final SHOWSCREENTYPE screenType = new SHOWSCREENTYPE();

        final SCREENINFOTYPE screenInfoType = new SCREENINFOTYPE();
        screenInfoType.setMainMode(mainMode);
        screenInfoType.setSubMode("");

        screenType.setDefaultScreen(screenInfoType);
        params.setScreenAddr(screenType);

        wc.showScreen(params);
    }

    /**
     * Return control to the MFP login screen.
     * @param uiSessionId
     */
    public void logout(final String uiSessionId)
    {
        // Logged without an isDebugEnabled guard; the parameterised form still defers building the
        // message until the logger decides the level.
        logger.debug("Log user out and give control back to login app. UISession: {}, Device Addr: {}", uiSessionId,
                this._deviceSession.getEndpointAddress());

        // sanity
        if (StringUtils.isBlank(uiSessionId))
        {
            throw new IllegalArgumentException("Undefined uidSessionId");
        }

        // Same ShowScreen request as showTopLevelScreen, but with the device's login screen as the
        // target.
        final SHOWSCREENTYPE screenType = new SHOWSCREENTYPE();
        screenType.setMfpScreen(EMFPSHOWSCREENTYPE.LOGIN_SCREEN);

        final ShowScreen params = new ShowScreen();
        params.setGeneric(this._deviceSession.getGeneric());
        params.setUISessionId(uiSessionId);
        params.setScreenAddr(screenType);

        final MFPCoreWSSoap wc = getWSProxy();
        wc.showScreen(params);
    }

    /**
     * Points the panel at an application URL; only the session id is checked, the url is sent as
     * given, and nothing is logged here.
     */
    public void showURLScreen(final String uiSessionId, final String url)
    {
        if (StringUtils.isBlank(uiSessionId))
        {
            throw new IllegalArgumentException("Undefined uidSessionId");
        }

        final MFPCoreWSSoap wc = getWSProxy();
        final ShowScreen params = new ShowScreen();
        params.setGeneric(this._deviceSession.getGeneric());
        params.setUISessionId(uiSessionId);

        final SHOWSCREENTYPE screenType = new SHOWSCREENTYPE();
        screenType.setAppScreen(url);
        params.setScreenAddr(screenType);

        wc.showScreen(params);
    }

    /**
     * showLoginScreen is a special case of showURLScreen.
     *
     * @param uiSessionId
     */
    public void showLoginScreen(final String uiSessionId)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Show login screen. UISession: {} Device Addr: {}",
                uiSessionId, this._deviceSession.getEndpointAddress());
        }

        // Reuses showURLScreen with the device-type URL prefix itself as the address, so the same
        // blank-id check applies.
        showURLScreen(uiSessionId, this._deviceSession.getOSADeviceTypeURLPrefix());
    }

    /**
     * Show the papercut scan OSA app
     *
     * @param uiSessionId
     */
    public void launchScanApp(final String uiSessionId)
    {
        // Opens the scan application by its sub mode id, which is taken from the session rather
        // than looked up on the device here.
        if (logger.isDebugEnabled())
        {
            logger.debug("Show integrated scanning OSA application. UISession: {} Device Addr: {}",
                uiSessionId, this._deviceSession.getEndpointAddress());
        }

        if (StringUtils.isBlank(uiSessionId))
        {
            throw new IllegalArgumentException("Undefined uidSessionId");
        }

        final MFPCoreWSSoap wc = getWSProxy();
        final ShowScreen params = new ShowScreen();
        params.setGeneric(this._deviceSession.getGeneric());
        params.setUISessionId(uiSessionId);

        final SHOWSCREENTYPE screenType = new SHOWSCREENTYPE();

        final SCREENINFOTYPE screenInfoType = new SCREENINFOTYPE();
        // Same main mode that getScanOSAApp requires when it finds the scan application, so the id
        // stored in the session refers to a screen of this mode.
        screenInfoType.setMainMode("SHARP_OSA");
        screenInfoType.setSubMode(this._deviceSession.getScanOSAApp());

        screenType.setDefaultScreen(screenInfoType);
        params.setScreenAddr(screenType);

        wc.showScreen(params);
    }

    /**
     * Cancels a job by uid; the job id is always sent as SCAN type with an empty UI session id.
     */
    public void cancelJob(final String jobId)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Cancel job: {}. Device Addr: {}", jobId, this._deviceSession.getEndpointAddress());
        }

        if (StringUtils.isBlank(jobId))
        {
            throw new IllegalArgumentException("Invalid jobId");
        }
        final MFPCoreWSSoap wc = getWSProxy();
        final OSAJOBIDTYPE jobIdType = new OSAJOBIDTYPE();
        jobIdType.setJobType(EMFPJOBTYPE.SCAN);
        jobIdType.setUid(jobId);
        jobIdType.setUISessionId("");

        final CancelJob params = new CancelJob();
        params.setGeneric(this._deviceSession.getGeneric());
        params.setJobId(jobIdType);
        final CancelJobResponse cancelJobResponse = wc.cancelJob(params);

        // Only a missing response is treated as failure; the response content is not checked.
        if (cancelJobResponse == null)
        {
            throw new ApplicationException("Invalid Cancel Job Response");
        }

    }

    /**
     * Fetches the device's results for a job and turns the first usable result into JobDetails, or
     * returns null if none is usable. The request names the job as COPY type with an empty UI
     * session id whatever kind of job it is.
     */
    public List<JobDetails> fetchJobDetails(final String jobId)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Fetch job details: {}. Device Addr: {}",
                jobId, _deviceSession.getEndpointAddress());
        }

        if (StringUtils.isBlank(jobId))
        {
            throw new IllegalArgumentException("Invalid jobId");
        }

        final MFPCoreWSSoap wc = getWSProxy();

        final GetJobResults params = new GetJobResults();
        params.setGeneric(this._deviceSession.getGeneric());

        final GETJOBRESULTSARG1TYPE arg1 = new GETJOBRESULTSARG1TYPE();
        final OSAJOBIDTYPE jobIdType = new OSAJOBIDTYPE();
        jobIdType.setJobType(EMFPJOBTYPE.COPY);
        jobIdType.setUid(jobId);
        jobIdType.setUISessionId("");
        arg1.setJobId(jobIdType);

        params.setArg(arg1);

        final GetJobResultsResponse res = wc.getJobResults(params);

        JOBRESULTSABSTRACTTYPE jobResult;

        // Return the details of the first supported job in the results.
        for (final Object o : res.getExecutedJobs().getJobResults())
        {
            // Each entry is cast to the abstract result type so the switch below can pick the
            // handler by its concrete subclass.
            jobResult = (JOBRESULTSABSTRACTTYPE) o;

            switch (jobResult)
            {
                // Print results are converted first but returned only for direct-print modes;
                // other print jobs fall through to the next result.
                case JOBRESULTSPRINTTYPE printJobTypeData -> {
                    List<JobDetails> result = Utils.copyJobResultsToJobDetails(
                            printJobTypeData.getProperties().getProperty(),
                            printJobTypeData.getResources().getPaperOut());

                    // Tracked (device) print job determination logic
                    //
                    // Get job mode from results
                    String jobModeName = printJobTypeData.getJobMode().getSysName();
                    logger.debug("Job mode = {}", jobModeName);

                    // Map job mode to SharpPrintJobMode
                    SharpManager.SharpPrintJobMode jobMode = SharpManager.SharpPrintJobMode.REGULAR_PRINT;
                    if ("JOB_MODE_DIRECT_PRINT_USB".equals(jobModeName)) {
                        jobMode = SharpManager.SharpPrintJobMode.USB;
                    } else if ("JOB_MODE_DIRECT_PRINT_FTP".equals(jobModeName)) {
                        jobMode = SharpManager.SharpPrintJobMode.FTP;
                    } else if ("JOB_MODE_DIRECT_PRINT_SMB".equals(jobModeName)) {
                        jobMode = SharpManager.SharpPrintJobMode.SMB;
                    } else if ("JOB_MODE_DIRECT_PRINT_WEB".equals(jobModeName)) {
                        jobMode = SharpManager.SharpPrintJobMode.WEB;
                    } // end if mode mapping

                    if (jobMode != SharpManager.SharpPrintJobMode.USB && jobMode != SharpManager.SharpPrintJobMode.FTP
                            && jobMode != SharpManager.SharpPrintJobMode.SMB
                            && jobMode != SharpManager.SharpPrintJobMode.RETRIEVED
                            && jobMode != SharpManager.SharpPrintJobMode.WEB) {
                        logger.debug("Non-tracked print job:(jobMode={})", jobMode);
                        // This break leaves the switch, not the loop, so the next result in the
                        // list is examined.
                        break;
                    }
                    logger.debug("on-device print job:(jobMode={})", jobMode);
                    return result;
                }

                // Document filing results are returned without any job mode check.
                case JOBRESULTSDOCFILINGTYPE docFilingJobTypeData -> {
                    // Handle document filing jobs
                    return Utils.copyJobResultsToJobDetails(
                            docFilingJobTypeData.getProperties().getProperty(),
                            docFilingJobTypeData.getResources().getPaperOut());
                }

                case JOBRESULTSCOPYTYPE copyJobTypeData -> {
                    // Copy type jobs
                    return Utils.copyJobResultsToJobDetails(copyJobTypeData.getProperties().getProperty(),
                            copyJobTypeData.getResources().getPaperOut());
                }

                case JOBRESULTSSCANTYPE scanJobTypeData -> {
                    // Scan job type
                    List<JobDetails> details;

                    // Any mode name beginning with JOB_MODE_FAX_SEND, including longer names with
                    // that prefix, is converted as a fax.
                    if (scanJobTypeData.getJobMode().getSysName().startsWith("JOB_MODE_FAX_SEND")) {

                        // Fax jobs have different properties and resources fields than regular scan jobs.
                        details = Utils.faxJobResultsToJobDetails(scanJobTypeData
                                .getProperties().getProperty(),
                                scanJobTypeData.getResources().getPaperOut(),
                                scanJobTypeData.getResources().getDeliveryInfo());

                    } else {

                        details = Utils.scanJobResultsToJobDetails(scanJobTypeData
                                .getProperties().getProperty(),
                                scanJobTypeData.getResources().getPaperOut(),
                                scanJobTypeData.getResources().getDeliveryInfo());
                    }

                    return details;
                }
                // Null entries and result types with no case above are logged and skipped, and the
                // loop continues.
                case null, default -> logger.debug("Ignoring invalid  job: {}", jobResult); // Not supported yet.
            }
        }

        // Reached when no entry produced details, including an empty result list; callers get
        // null, not an empty list.
        return null;
    }

    /**
     * Single GetDeviceSettings call shared by isACMInstalled and getScanOSAApp; each of their
     * calls makes its own request.
     */
    private GetDeviceSettingsResponse getDeviceSettings() {
        final MFPCoreWSSoap wc = getWSProxy();

        final GetDeviceSettings getDeviceSettings = new GetDeviceSettings();
        getDeviceSettings.setGeneric(this._deviceSession.getGeneric());
        return wc.getDeviceSettings(getDeviceSettings);
    }
    public boolean isACMInstalled()
    {
        // This method determines if AMX2 is installed or not.
        final GetDeviceSettingsResponse res = getDeviceSettings();

        // Any missing level of the response (response, setting, or OSA info) leads straight to the
        // false result below.
        if (res != null && res.getDeviceSetting() != null && res.getDeviceSetting().getOsaInfo() != null) {
          for (final PROPERTYTYPE pt : res.getDeviceSetting().getOsaInfo().getProperty()) {
            // Only the first property named acm is consulted: if its value is anything other than
            // enabled, the break ends the search and false is returned.
            if (pt.getSysName().equals("acm")) {
              if (pt.getValue().equals("enabled")) {
                logger.debug("isACMInstalled: Application Communication Module (MX-AMX2) is installed.");
                return true;
              }
              break;
            }
          }
        }

        logger.debug(
            "isACMInstalled: Application Communication Module (MX-AMX2) is not installed. Scan integration is not available.");
        return false;
    }

    /**
     * Get osa app installed for scanning. If can`t find the right osa app, return null.
     * @param request: httpRequest from jsp
     * @return app name,or null if can not find app.
     */
    @Nullable
    public String getScanOSAApp(HttpServletRequest request)
    {
        // Find the OSA App
        // sanity
        String referrer = request.getRequestURL().toString();
        // Finds the sub mode id of our scan application on the device by matching its registered
        // address against a URL built from this request. Returns null if the prefix is missing
        // from the request URL or no screen matches.
        logger.debug("referrer URL is: {}", request.getRequestURL());
        if (referrer == null) {
            logger.debug("getScanOSAApp: No referrer URL to base OSA Application search on.");
            return null;
        }

        // Get base paperCut URL. The rest of the URL will be taken off this later on.
        int endIndex;
        if ( (endIndex = referrer.indexOf(this._deviceSession.getOSADeviceTypeURLPrefix())) == -1 ) {
            logger.debug("getScanOSAApp: Could not find default URL prefix in referrer URL.");
            return null;
        }
        String scanAppURL = referrer.substring(0,endIndex)
            + this._deviceSession.getOSADeviceTypeURLPrefix() + URL_AFFIX_SCAN_APP;

        // Get device settings to see what apps are installed
        final GetDeviceSettingsResponse res = getDeviceSettings();

        // Determine if the PaperCut's scan OSA Application is installed.
        List<SCREENINFOTYPE> screenList;
        // A screen matches only if its main mode is SHARP_OSA, its sub mode starts with
        // SCAN_APP_ID_PREFIX and its app address equals scanAppURL exactly; the first match wins.
        if ( res != null && res.getScreens() != null && res.getScreens().getScreen() != null ) {
            screenList = res.getScreens().getScreen();
            for (SCREENINFOTYPE screen : screenList) {
                if (!"SHARP_OSA".equals(screen.getMainMode())) {
                    continue;
                }
                if (screen.getSubMode() != null && screen.getSubMode().startsWith(SCAN_APP_ID_PREFIX)) {
                    if (scanAppURL.equals(screen.getAppAddress())) {
                        // We have located PaperCut's scan OSA App on the device
                        logger.debug("getScanOSAApp: Found Scan App: {}", scanAppURL);
                        return screen.getSubMode();
                    }
                }
            }
        }

        logger.debug("getScanOSAApp: Could not find the PaperCut Scan App in the OSA applications list.");
        return null;
    }
    /**
     * Get scan job settable elements
     * @return the settable elements description from the device.
     */
    public XMLDOCDSCTYPE getScanSettableElements()
    {
        // Asks the device which elements of a scan job can be set and returns the description
        // document as received.
        final MFPCoreWSSoap wc = getWSProxy();

        final GetJobSettableElements params = new GetJobSettableElements();
        params.setGeneric(this._deviceSession.getGeneric());

        final ARGSETTABLETYPE arg1 = new ARGSETTABLETYPE();
        arg1.setJobType(EMFPJOBTYPE.SCAN);

        params.setArg(arg1);

        final GetJobSettableElementsResponse res = wc.getJobSettableElements(params);

        logger.debug("Sharp soap get scan settable elements: {}", res.getXmlDocOut());

        return res.getXmlDocOut();
    }

    /**
     * Create scan job and return its job id.
     * @return scan job id.
     */
    public String createScanJob(final String uiSessionId)
    {
        // Creates a scan job bound to the given panel session; the uid returned is the jobId the
        // other scan methods expect.
        final MFPCoreWSSoap wc = getWSProxy();

        final CreateJob params = new CreateJob();
        params.setGeneric(this._deviceSession.getGeneric());
        params.setJobType(EMFPJOBTYPE.SCAN);
        // Ensure that we're setting the UISessionId
        params.setUISessionId(uiSessionId);

        logger.debug("Sharp soap create scan job: {}", uiSessionId);
        final CreateJobResponse res = wc.createJob(params);

        return res.getJobId().getUid();
    }

    /**
     * Set scan job elements.
     * Throws an exception if the device returns no response.
     */
    public void setScanJobElements(String jobId, String UISessionId, final XMLDOCSETTYPE xmlDocSet) {
        // Sends the settings document for an existing scan job. xmlDocSet must not be null, since
        // its complex items are read for logging before the request is sent.
        final MFPCoreWSSoap wc = getWSProxy();

        SetJobElements params = new SetJobElements();
        params.setGeneric(this._deviceSession.getGeneric());

        OSAJOBIDTYPE OsajobIdType = new OSAJOBIDTYPE();
        OsajobIdType.setUid(jobId);
        OsajobIdType.setJobType(EMFPJOBTYPE.SCAN);
        OsajobIdType.setUISessionId(UISessionId);
        params.setJobId(OsajobIdType);

        params.setConfigData(xmlDocSet);

        logger.debug("Sharp soap set job elements, jobid: {} sessionid: {}", jobId, UISessionId);
        logger.debug("Sharp xmlDocSet: {}", xmlDocSet);
        // Each complex item is logged on its own so every setting sent can be seen at debug level.
        List<COMPLEXSETTYPE> xmlList = xmlDocSet.getComplex();
        for (COMPLEXSETTYPE item : xmlList) {
            logger.debug("Item: {}", item);
        }
        final SetJobElementsResponse res = wc.setJobElements(params);

        // A missing response is treated as failure and surfaces as an unchecked exception.
        if (res == null) {
            throw new RuntimeException("");
        }
    }

    /**
     * Execute scan job
     * @param jobId: from createscanjob call
     * @param UISessionId: The UISessionId passed to us
     */
    public void executeScanJob(String jobId, String UISessionId) {
        // Starts an already created scan job; the job id is built the same way as in every scan
        // method here: uid, SCAN type and UI session id.
        final MFPCoreWSSoap wc = getWSProxy();

        ExecuteJob params = new ExecuteJob();
        params.setGeneric(this._deviceSession.getGeneric());

        OSAJOBIDTYPE OsajobIdType = new OSAJOBIDTYPE();
        OsajobIdType.setUid(jobId);
        OsajobIdType.setJobType(EMFPJOBTYPE.SCAN);
        OsajobIdType.setUISessionId(UISessionId);
        params.setJobId(OsajobIdType);

        logger.debug("Sharp soap execute job, jobid: {} sessionid: {}", jobId, UISessionId);
        wc.executeJob(params);
    }

    /**
     * Notify the device that reading has ended. Call at the end of a job (success or failure).
     * @param jobId: from createscanjob call
     * @param UISessionId
     */
    public void notifyReadEndScanJob(String jobId, String UISessionId) {
        // Tells the device that reading of the scan job has ended; nothing from the response is
        // used.
        final MFPCoreWSSoap wc = getWSProxy();

        NotifyReadEnd params = new NotifyReadEnd();
        params.setGeneric(this._deviceSession.getGeneric());

        OSAJOBIDTYPE OsajobIdType = new OSAJOBIDTYPE();
        OsajobIdType.setUid(jobId);
        OsajobIdType.setJobType(EMFPJOBTYPE.SCAN);
        OsajobIdType.setUISessionId(UISessionId);
        params.setJobId(OsajobIdType);

        logger.debug("Sharp soap notify read end, jobid: {} sessionid: {}", jobId, UISessionId);
        wc.notifyReadEnd(params);
    }

    /**
     * Get scan job status.
     * @param jobId
     * @param UISessionId
     * @return the job status reported by the device.
     */
    public EJOBSTATUSTYPE getScanJobStatus(String jobId, String UISessionId) {
        // Returns the status from the device's job status response; the response and its status
        // block must be present, as they are read without null checks.
        final MFPCoreWSSoap wc = getWSProxy();

        GetJobStatus params = new GetJobStatus();
        params.setGeneric(this._deviceSession.getGeneric());

        OSAJOBIDTYPE OsajobIdType = new OSAJOBIDTYPE();
        OsajobIdType.setUid(jobId);
        OsajobIdType.setJobType(EMFPJOBTYPE.SCAN);
        OsajobIdType.setUISessionId(UISessionId);
        params.setJobId(OsajobIdType);

        logger.debug("Sharp soap get job status, jobid: {} sessionid: {}", jobId, UISessionId);
        GetJobStatusResponse res = wc.getJobStatus(params);
        logger.debug("Sharp soap get job status: {}", res.getJobStatus().getStatus());
        return res.getJobStatus().getStatus();
    }

    /**
     * Get scan job page count.
     * @param jobId
     * @param UISessionId
     * @return pageCount returns 0 if no information available, or the scanned page count.
     */
    public int getScanJobScannedPages(String jobId, String UISessionId) {
        // Reads the page count from the same GetJobStatus call as getScanJobStatus, but only when
        // the details are of the scanned type.
        final MFPCoreWSSoap wc = getWSProxy();

        GetJobStatus params = new GetJobStatus();
        params.setGeneric(this._deviceSession.getGeneric());

        OSAJOBIDTYPE OsajobIdType = new OSAJOBIDTYPE();
        OsajobIdType.setUid(jobId);
        OsajobIdType.setJobType(EMFPJOBTYPE.SCAN);
        OsajobIdType.setUISessionId(UISessionId);
        params.setJobId(OsajobIdType);
        logger.debug("Sharp soap get job status for scan job page count, jobId: {}, sessionId: {}", jobId, UISessionId);
        GetJobStatusResponse res = wc.getJobStatus(params);

        // Null details fail instanceof as well, so a status without details also gives 0.
        if (res.getJobStatus().getDetails() instanceof JOBSTATUSDETAILSSCANNEDTYPE) {
            int pageCount = ((JOBSTATUSDETAILSSCANNEDTYPE) res.getJobStatus().getDetails()).getPageCount().intValue();
            logger.debug("Scam job page count retrieved, jobId: {}, pageCount: {}", jobId, pageCount);
            return pageCount;
        } else {
            logger.debug("No scan job page count information available for jobId {} from job status type: {}", jobId,
                    res.getJobStatus().getDetails() == null ? null : res.getJobStatus().getDetails().getClass());
            return 0;
        }
    }

    /**
     * Close scan job at the end of job.
     * @param jobId: from createscanjob call
     * @param UISessionId
     */
    public void closeScanJob(String jobId, String UISessionId) {
        // Closes the scan job on the device with the same job id shape as the other scan methods.
        final MFPCoreWSSoap wc = getWSProxy();

        CloseJob params = new CloseJob();
        params.setGeneric(this._deviceSession.getGeneric());

        OSAJOBIDTYPE OsajobIdType = new OSAJOBIDTYPE();
        OsajobIdType.setUid(jobId);
        OsajobIdType.setJobType(EMFPJOBTYPE.SCAN);
        OsajobIdType.setUISessionId(UISessionId);
        params.setJobId(OsajobIdType);

        logger.debug("Sharp soap close scan job, jobid: {} sessionid: {}", jobId, UISessionId);
        wc.closeJob(params);
    }

}
