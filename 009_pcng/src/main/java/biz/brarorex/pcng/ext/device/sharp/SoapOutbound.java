/*
 * Sends outbound SOAP requests to a Sharp OSA device for one SharpDeviceSession: it subscribes
 * this server to device events, enables the device with ACL and limits documents, switches the
 * panel screen, cancels jobs and reads job results. Each public method first builds a fresh proxy
 * through getWSProxy, which points at the session's endpoint address and carries a security header
 * with the session credentials and license key. It then fills a request with the session's generic
 * block and sends it. The session is shared state read on every call and is only assigned in the
 * constructor. Loading the class sets up HTTPS for this package before any request can be made.
 */
package biz.brarorex.pcng.ext.device.sharp;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.NetworkUtils;

import com.sun.xml.ws.developer.WSBindingProvider;

import java.net.URL;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;

import jp.sc.schemas.mfp.osa_1_1.ACCESSPOINTTYPE;
import jp.sc.schemas.mfp.osa_1_1.ACLDOCTYPE;
import jp.sc.schemas.mfp.osa_1_1.CancelJob;
import jp.sc.schemas.mfp.osa_1_1.CancelJobResponse;
import jp.sc.schemas.mfp.osa_1_1.EADDRESSPOINTTYPE;
import jp.sc.schemas.mfp.osa_1_1.EEVENTIDTYPE;
import jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE;
import jp.sc.schemas.mfp.osa_1_1.EMFPSHOWSCREENTYPE;
import jp.sc.schemas.mfp.osa_1_1.EnableDevice;
import jp.sc.schemas.mfp.osa_1_1.GETJOBRESULTSARG1TYPE;
import jp.sc.schemas.mfp.osa_1_1.GetJobResults;
import jp.sc.schemas.mfp.osa_1_1.GetJobResultsResponse;
import jp.sc.schemas.mfp.osa_1_1.JOBRESULTSABSTRACTTYPE;
import jp.sc.schemas.mfp.osa_1_1.JOBRESULTSCOPYTYPE;
import jp.sc.schemas.mfp.osa_1_1.JOBRESULTSDOCFILINGTYPE;
import jp.sc.schemas.mfp.osa_1_1.JOBRESULTSSCANTYPE;
import jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE;
import jp.sc.schemas.mfp.osa_1_1.MFPCoreWS;
import jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap;
import jp.sc.schemas.mfp.osa_1_1.OSAJOBIDTYPE;
import jp.sc.schemas.mfp.osa_1_1.SECURITYSOAPHEADERTYPE;
import jp.sc.schemas.mfp.osa_1_1.SHOWSCREENTYPE;
import jp.sc.schemas.mfp.osa_1_1.ShowScreen;
import jp.sc.schemas.mfp.osa_1_1.Subscribe;
import jp.sc.schemas.mfp.osa_1_1.SubscribeResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SoapOutbound 
{
   private static final Log logger = LogFactory.getLog(SoapOutbound.class);

   /**
    * Put into every security header that getWSProxy builds.
    */
   private static final String LICENSE_KEY = "YOUR_LICENSE_KEY";        
   /**
    * Relative app screen paths sent by showLoginScreen; the session's isOSA3 decides which one is
    * used.
    */
   public static final String DEFAULT_URL_PREFIX_OSA1 = "/device/sharp_osa/ui/";
   public static final String DEFAULT_URL_PREFIX_OSA3 = "/device/sharp_osa3/ui/";
   
   
   /**
    * Supplies the endpoint address, credentials, generic block, our hostname and ACL for every
    * request.
    */
   private SharpDeviceSession _deviceSession;
   
    static { // setup HTTPS from this package to trust all devices.
        try {
            // Runs once, when the class is loaded. A failure is rethrown as an unchecked
            // ApplicationException, so class initialization fails and the class cannot be used.
            NetworkUtils.setupHTTPSToIgnoreHostnameAndTrustErrors(SoapOutbound.class.getPackage().getName());
        } catch (Exception ex) {
            throw new ApplicationException(ex);
        }
    }
   
   /**
    * Only the reference is stored, so later changes to the session show up in the next request.
    */
   public SoapOutbound(SharpDeviceSession deviceSession)
   {
	   _deviceSession = deviceSession;
   }

   //-----------------------------------------------------------------------------------------------------------
   private MFPCoreWSSoap getWSProxy() {
       // The service description comes from a resource bundled beside MFPCoreWS, not from the
       // device. The real target address is set just below.
       URL url = MFPCoreWS.class.getResource("MFPCoreWS.wsdl");
       
       MFPCoreWSSoap wc = new MFPCoreWS(  url
                                        , new QName("urn:schemas-sc-jp:mfp:osa-1-1", "MFPCoreWS")
                                       ).getMFPCoreWSSoap();              
       
       ((BindingProvider) wc).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, _deviceSession.getEndpointAddress());

       // add security header
       SECURITYSOAPHEADERTYPE securityHeader = new SECURITYSOAPHEADERTYPE();
       // Outbound headers set here go on every call made through this proxy, so each request
       // carries the session credentials and the license key.
       securityHeader.setCredentials(_deviceSession.getCredentials());
       securityHeader.setLicenseKey(LICENSE_KEY);
       ((WSBindingProvider)wc).setOutboundHeaders(securityHeader);
       
       // A new proxy is built for each public call, and none is kept between calls.
       return wc;
   }

   //-----------------------------------------------------------------------------------------------------------
   public void subscribeToRequiredEvents(boolean isSecure)
   {
       // subscribe function call
       MFPCoreWSSoap wc = getWSProxy();
       
       if (logger.isDebugEnabled()) {
           logger.debug("Suscribe to events. Secure: " + isSecure + " Device Addr: " + _deviceSession.getEndpointAddress());
       }
       
       // One request object is reused for all four subscriptions; only the event type changes
       // between calls.
       Subscribe subscribeParams = new Subscribe();
       subscribeParams.setGeneric(_deviceSession.getGeneric());

       ACCESSPOINTTYPE apt = new ACCESSPOINTTYPE();
       apt.setURLType(EADDRESSPOINTTYPE.SOAP);
       
       // Get the port we are running here on
       int accessPointPort = isSecure ? ServerConfig.getInstance().getServerSslPort() : ServerConfig.getInstance().getServerPort();
       
       // In port redirect debug mode, send the device back to port 919
       if (SharpManagerImpl.isInPortRedirectDebugMode()) {
           // Replaces the configured port chosen above. The scheme still follows isSecure.
           accessPointPort = 919;
       }
       
       String accessPointUrl = isSecure ? "https://" : "http://";    	        
       accessPointUrl += _deviceSession.getOurHostname() + ":" + Integer.toString(accessPointPort) + "/device/sharp_osa/soap";            
       
       apt.setValue(accessPointUrl);
       subscribeParams.setSinkURL(apt);       
       subscribeParams.setAction(true);       
       SubscribeResponse subscribeResponse = null;
              
       // The subscriptions go out one at a time in this order. If one call throws, the later event
       // types are not subscribed.
       subscribeParams.setEventType(EEVENTIDTYPE.ON_JOB_STARTED);
       subscribeResponse = wc.subscribe(subscribeParams);       
              
       subscribeParams.setEventType(EEVENTIDTYPE.ON_JOB_COMPLETED);
       subscribeResponse = wc.subscribe(subscribeParams);
       
       subscribeParams.setEventType(EEVENTIDTYPE.ON_USER_LOGOUT);
       subscribeResponse = wc.subscribe(subscribeParams);
       
       subscribeParams.setEventType(EEVENTIDTYPE.ON_SYSTEM_ERROR);
       subscribeResponse = wc.subscribe(subscribeParams);       
   }
   
   //-----------------------------------------------------------------------------------------------------------
   public void enableDevice(String sessionId, ACLDOCTYPE acl, LIMITSDOCTYPE limits)
   {
	   if (logger.isDebugEnabled()) {
           logger.debug("Enable device. Device Addr: " + _deviceSession.getEndpointAddress());
       }
	   
	   MFPCoreWSSoap wc = getWSProxy();
       
       EnableDevice params = new EnableDevice();
       
       params.setGeneric(_deviceSession.getGeneric());
       // The session id is written as the account id into the ACL held by the session, not into
       // the acl argument. The request below carries acl and limits exactly as passed.
       _deviceSession.getAcl().getUserInfo().setAccountId(sessionId);
       
       params.setXmlDocAcl(acl);
       params.setXmlDocLimits(limits);
       
       wc.enableDevice(params);       
   }
   
   //-----------------------------------------------------------------------------------------------------------
   public void showTopLevelScreen(String uiSessionId)
   {
	   if (logger.isDebugEnabled()) {
           logger.debug("Show top-level screen. UISession: " + uiSessionId + " Device Addr: " + _deviceSession.getEndpointAddress());
       }
	   		   
	   // The check runs before any proxy is built, so a null or blank id throws without contacting
	   // the device, though the debug line above is still logged.
	   if (StringUtils.isBlank(uiSessionId)) {
		   throw new IllegalArgumentException("Undefined uidSessionId");
	   }
	   
	   MFPCoreWSSoap wc = getWSProxy();

	   ShowScreen params = new ShowScreen();
       
       params.setGeneric(_deviceSession.getGeneric());
       params.setUISessionId(uiSessionId);
              
       SHOWSCREENTYPE screenType = new SHOWSCREENTYPE();
       // The top-level screen is chosen by a built-in screen value, whereas showLoginScreen sends
       // an app screen path instead.
       screenType.setMfpScreen(EMFPSHOWSCREENTYPE.TOP_LEVEL_SCREEN);
       
       params.setScreenAddr(screenType);
       
       wc.showScreen(params);
   }
   
   //-----------------------------------------------------------------------------------------------------------
   public void showLoginScreen(String uiSessionId)
   {
	   if (logger.isDebugEnabled()) {
           logger.debug("Show login screen. UISession: " + uiSessionId + " Device Addr: " + _deviceSession.getEndpointAddress());
       }
	   		   
	   // Same rule as showTopLevelScreen: a null or blank id fails before any request is built.
	   if (StringUtils.isBlank(uiSessionId)) {
		   throw new IllegalArgumentException("Undefined uidSessionId");
	   }
	   
	   MFPCoreWSSoap wc = getWSProxy();

	   ShowScreen params = new ShowScreen();
       
       params.setGeneric(_deviceSession.getGeneric());
       params.setUISessionId(uiSessionId);          
       
       SHOWSCREENTYPE screenType = new SHOWSCREENTYPE();
       // The app screen URL depends on whether the device runs OSA3 or OSA
       screenType.setAppScreen(_deviceSession.isOSA3() ? DEFAULT_URL_PREFIX_OSA3 : DEFAULT_URL_PREFIX_OSA1);       
       params.setScreenAddr(screenType);
       
       wc.showScreen(params);
   }   
    
   //-----------------------------------------------------------------------------------------------------------
   public void cancelJob(String jobId) {
       if (logger.isDebugEnabled()) {
           logger.debug("Cancel job: " + jobId + ". Device Addr: " + _deviceSession.getEndpointAddress());
       }	   		   
       if (StringUtils.isBlank(jobId)) {
           throw new IllegalArgumentException("Invalid jobId");
       }
       
       MFPCoreWSSoap wc = getWSProxy();

       OSAJOBIDTYPE jobIdType = new OSAJOBIDTYPE();
       // The job id is always tagged as a copy job with an empty UI session id, whatever kind of
       // job it names.
       jobIdType.setJobType(EMFPJOBTYPE.COPY);
       jobIdType.setUid(jobId);
       jobIdType.setUISessionId("");

       CancelJob params = new CancelJob();
       params.setGeneric(_deviceSession.getGeneric());
       params.setJobId(jobIdType);
       
       CancelJobResponse response = wc.cancelJob(params);
       // Only a missing response counts as a failure here; the response contents are not read.
       if (response == null) throw new ApplicationException("Invalid Cancel Job Response");
   }
       
    //-----------------------------------------------------------------------------------------------------------
    public List<ExtDeviceIntegrationAPI.JobDetails> fetchJobDetails(String jobId) {
        if (logger.isDebugEnabled()) {
            logger.debug("Fetch job details: " + jobId + ". Device Addr: " + _deviceSession.getEndpointAddress());
        }	   		   
        if (StringUtils.isBlank(jobId)) {
            throw new IllegalArgumentException("Invalid jobId");
        }
        
        MFPCoreWSSoap wc = getWSProxy();

        GetJobResults params = new GetJobResults();
        params.setGeneric(_deviceSession.getGeneric());

        GETJOBRESULTSARG1TYPE arg1 = new GETJOBRESULTSARG1TYPE ();
        OSAJOBIDTYPE jobIdType = new OSAJOBIDTYPE();
        // As in cancelJob, the id is tagged as a copy job with an empty UI session id.
        jobIdType.setJobType(EMFPJOBTYPE.COPY);
        jobIdType.setUid(jobId);
        jobIdType.setUISessionId("");
        arg1.setJobId(jobIdType);
        params.setArg(arg1);
        
        GetJobResultsResponse response = wc.getJobResults(params);
        // The first result of a known type decides the return value, and later entries are not
        // looked at.
        for (JOBRESULTSABSTRACTTYPE jobResults : response.getExecutedJobs().getJobResults()) {
            if(jobResults instanceof JOBRESULTSCOPYTYPE)
            {
                JOBRESULTSCOPYTYPE copyJob = (JOBRESULTSCOPYTYPE)jobResults;
                List<ExtDeviceIntegrationAPI.JobDetails> jobDetailsList = Utils.copyJobResultsToJobDetails(
                        copyJob.getProperties().getProperty(),
                        copyJob.getResources().getPaperOut());
                return jobDetailsList;
            } else if(jobResults instanceof JOBRESULTSSCANTYPE)
            {
                List<ExtDeviceIntegrationAPI.JobDetails> jobDetailsList;
                JOBRESULTSSCANTYPE scanJob = (JOBRESULTSSCANTYPE)jobResults;
                // Scan results whose job mode system name starts with JOB_MODE_FAX_SEND are mapped
                // with the fax converter. All other scan results go through the scan converter.
                // Both receive properties, paper-out and delivery info.
                if (scanJob.getJobMode().getSysName().startsWith("JOB_MODE_FAX_SEND"))
                {
                    jobDetailsList  = Utils.faxJobResultsToJobDetails(
                            scanJob.getProperties().getProperty(),
                            scanJob.getResources().getPaperOut(),
                            scanJob.getResources().getDeliveryInfo());
                }
                else
                {
                    jobDetailsList  = Utils.scanJobResultsToJobDetails(
                            scanJob.getProperties().getProperty(),
                            scanJob.getResources().getPaperOut(),
                            scanJob.getResources().getDeliveryInfo());
                }
                return jobDetailsList;
            } else if(jobResults instanceof JOBRESULTSDOCFILINGTYPE)
            {
                JOBRESULTSDOCFILINGTYPE documentFilingJob = (JOBRESULTSDOCFILINGTYPE) jobResults;
                // Document filing results reuse the copy converter and pass only properties and
                // paper-out resources, without delivery info.
                List<ExtDeviceIntegrationAPI.JobDetails> copyDetailsList = Utils.copyJobResultsToJobDetails(
                        documentFilingJob.getProperties().getProperty(),
                        documentFilingJob.getResources().getPaperOut());
                return copyDetailsList;
            } else {
                // An unknown result type is skipped, and the loop moves on to the next entry.
                logger.debug ("Ignoring invalid  job: " + jobResults);
            }
        }
        
       // Null, not an empty list, is returned when there are no results or none is a copy, scan or
       // document filing result, so callers must check for it.
       return null;
   }   
    
}
