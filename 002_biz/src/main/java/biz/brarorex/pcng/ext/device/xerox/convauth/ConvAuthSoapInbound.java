/*
 * Serves the Xerox smart authentication SOAP port, turning device calls into work for the session
 * manager and workflow controller. initAuthenticationSession checks the device named by the
 * "deviceId" request parameter and hands the device's auth details to convAuthManager.
 * validateAndContinue and closeSession then find that session by session ID plus the caller's
 * address. validateAndContinue passes each entered field to workflowController, and closeSession
 * posts logout events before closing the session. The instance registers with the event bus after
 * construction and unregisters on destroy, so registration lasts exactly as long as the bean.
 */
package biz.brarorex.pcng.ext.device.xerox.convauth;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.ImmutableSet;
import com.papercut.device.web.event.LogoutCompletedEvent;
import com.papercut.device.web.session.UserLogoutEvent;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.service.ServiceException;
import com.xerox.webservices.office.smart_auth._1.AbortException;
import com.xerox.webservices.office.smart_auth._1.AbortException_Exception;
import com.xerox.webservices.office.smart_auth._1.CloseSessionRequest;
import com.xerox.webservices.office.smart_auth._1.ContinueOrCloseSessionRequest;
import com.xerox.webservices.office.smart_auth._1.ContinueOrCloseSessionResponse;
import com.xerox.webservices.office.smart_auth._1.InitAuthenticationSessionRequest;
import com.xerox.webservices.office.smart_auth._1.SmartAuthenticationServerPort;
import com.xerox.webservices.office.smart_auth._1.ValidateAndContinueRequest;
import com.xerox.webservices.office.smart_auth._1.ValidateAndContinueResponse;
import com.xerox.webservices.office.smart_auth._1.VoidResponse;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
@WebService(endpointInterface = "com.xerox.webservices.office.smart_auth._1.SmartAuthenticationServerPort")
public class ConvAuthSoapInbound
    implements
    SmartAuthenticationServerPort
{
    private static final Logger logger = LoggerFactory
        .getLogger(ConvAuthSoapInbound.class);

    public static final String ENDPOINT_URI = "/device/xerox-conv-auth/soap/";

    /**
     * Injected by the JAX-WS container and only meaningful during a SOAP call; every helper below
     * that reads the servlet request depends on it, so they must not be called outside a request.
     */
    @Resource
    private WebServiceContext _wsContext;

    private final ExtDeviceAPI extDeviceAPI;
    private final XeroxConvAuthManager convAuthManager;
    private final WorkflowController workflowController;
    private final EventBus eventBus;

    /**
     * Only these device type codes may start a session through initAuthenticationSession; any
     * other registered type is rejected with an application log error.
     */
    private static final Set<String> ACCEPTED_XEROX_DEVICE_TYPES = ImmutableSet
        .of("EXT_XEROX_CAA", "EXT_XEROX_EIP2", "EXT_XEROX_EIP2_PO");
    
    /**
     * Used to fetch the "configManager" bean by name on every address lookup rather than holding a
     * reference to it.
     */
    @Autowired
    private ApplicationContext appContext;

    @Autowired
    public ConvAuthSoapInbound(ExtDeviceAPI extDeviceAPI,
        XeroxConvAuthManager convAuthManager,
        WorkflowController workflowController, EventBus eventBus)
    {
        this.extDeviceAPI = extDeviceAPI;
        this.convAuthManager = convAuthManager;
        this.workflowController = workflowController;
        this.eventBus = eventBus;
    }

    /**
     * The property is JVM-wide, so turning stack trace capture on affects every SOAP fault built
     * in the process, not just this endpoint's.
     */
    @PostConstruct
    private synchronized void init()
    {
        // Set system property so that stack traces are captured in SOAP faults.
        System.setProperty(
            "com.sun.xml.ws.fault.SOAPFaultBuilder.disableCaptureStackTrace",
            "false");

        eventBus.register(this);
    }

    @PreDestroy
    public void destroy()
    {
        eventBus.unregister(this);
    }

    @Override
    public VoidResponse closeSession(CloseSessionRequest req)
    {
        // Guarded because getDeviceAddress does a servlet and bean lookup that would be wasted
        // when debug is off.
        if (logger.isDebugEnabled())
        {
            logger.debug(
                "closeSession: sessionID: {}, reason: {}, remoteAddr: {}",
                req.getSessionID(), req.getReason(), getDeviceAddress());
        }

        String requestSessionId = req.getSessionID();
        String remoteAddress = getDeviceAddress();
        
        // First get the session information.
        ConvAuthSession convAuthSession = convAuthManager.getSession(requestSessionId, remoteAddress);

        if (convAuthSession != null)
        {
            // Both events use the stored device ID, not the request parameter, so they reach the
            // device that owns the session.
            eventBus.post(new LogoutCompletedEvent(convAuthSession.getDeviceId()));
            eventBus.post(new UserLogoutEvent(convAuthSession.getDeviceId(), convAuthSession.getUserName()));
        }
        
        convAuthManager.closeSession(requestSessionId, remoteAddress);

        // The device always gets an empty success response, even when the session was not found.
        return new VoidResponse();
    }

    @Override
    public VoidResponse initAuthenticationSession(
        InitAuthenticationSessionRequest req)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(
                "initAuthenticationSession: authDetailXML: {}{}, remoteAddr: {}",
                req.getAuthDetailXml(),
                (req.getAuthDetailXml() == null) ? ""
                    : ", Size: " + req.getAuthDetailXml().size(),
                getDeviceAddress());
        }

        // There is no ID field for an XML/AuthDetail request. We shall
        // lookup device by its known ID via the request param.
        long deviceId = getDeviceIdFromRequestParam();
        // A null type means no registered device has this ID; the method logs and returns an empty
        // success response rather than a SOAP fault.
        ExtDeviceType type = extDeviceAPI.getRegisteredDeviceType(deviceId);
        if (type == null)
        {
            logger.error(
                "No device found with device Id: {}.  Has device been deleted?",
                deviceId);
            return new VoidResponse();
        }

        // Double check that this is being used for an authentication device
        // the documentation implies a configuration only pushes the url out
        // but we shall check just in case.
        if (!ACCEPTED_XEROX_DEVICE_TYPES.contains(type.getType()))
        {
            logger.error("Received an Xerox Secure Access request from a non Secure Access authentication device. Device ID: {} Type: {}",
                deviceId, type.getType());
            extDeviceAPI.appLogError(
                deviceId,
                "Performing Xerox Off-box validation for a device not configured as a Xerox  Network Accounting device.  Please check the device configuration.");
            return new VoidResponse();
        }

        // The auth detail list goes to the session manager as received, including a null list.
        convAuthManager.deviceInitiatedSession(deviceId, getDeviceAddress(),
            req.getAuthDetailXml());

        // otherwise nothing to do.
        return new VoidResponse();
    }

    @Override
    public ContinueOrCloseSessionResponse continueOrCloseSession(
        ContinueOrCloseSessionRequest continueOrCloseSessionRequest)
    {

        // If implemented this might be used by the Xerox device
        // startup sequence to continue pending sessions. Not implemented.
        return null;
    }

    @Override
    public ValidateAndContinueResponse validateAndContinue(
            ValidateAndContinueRequest req)
        throws AbortException_Exception
    {
        if (logger.isDebugEnabled())
        {
            String lastFieldValue = req.getLastFieldValue();
            // Logged with case-insensitive masking, so a field ID of "Password" or "PASSWORD" also
            // has its value replaced by "HIDDEN".
            String lastFieldID = req.getLastFieldID();

            if ("password".equalsIgnoreCase(lastFieldID))
            {
                lastFieldValue = "HIDDEN";
            }

            logger.debug("validateAndContinue: sessionID: {}, lastFieldID: {}, lastFieldValue: {}, remoteAddr: {}",
                    req.getSessionID(), lastFieldID, lastFieldValue,
                    getDeviceAddress());
        }

        // The same address lookup is used here and below, so a session opened from one address is
        // only found when the call resolves to that address.
        ConvAuthSession session = convAuthManager
            .getSession(req.getSessionID(), getDeviceAddress());
        if (session == null)
        {
            logger.debug("Unknown device session: {}.", req.getSessionID());

            // If the request has no usable deviceId parameter, this throws ServiceException and
            // the abort fault below is never built.
            long deviceId = getDeviceIdFromRequestParam();

            logger.error("Unknown xerox conv auth session. ID: {}. Device ID: {}",
                req.getSessionID(), deviceId);

            // If the session is not recognized by the server, we
            // can't take a friendly action to return control to the user so we
            // shall throw an exception.
            AbortException ae = new AbortException();
            ae.setLoggedReason("Unknown device session.");
            ae.setResidualText("Unknown device session.");
            // The fault carries the reason both for the device's log and for the text shown to the
            // user, while the message includes the unknown session ID.
            throw new AbortException_Exception(
                "Unknown device session: " + req.getSessionID(), ae);
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("Session: {}", session);
        }

        // Keep track of this in case the link between PCNG and the device is
        // changed, but the id of the device has not, to retain the same session.
        session.setRemoteAddr(getDeviceAddress());
        
        // reset idle clock.
        session.updateLastActivity();

        try
        {
            // Only RuntimeException is caught; it is logged with the password masked the same way
            // as above and rethrown unchanged, while checked exceptions pass straight to the
            // caller.
            return workflowController
                .validateAndContinue(session, getDeviceAddress(), req);
        }
        catch (RuntimeException e)
        {
            String loggedFieldValue = "password".equalsIgnoreCase(req.getLastFieldID())
                ? "HIDDEN" : req.getLastFieldValue();
            logger.error("Error handling Xerox Conv Auth for session: {}. Field ID: {}, Field Value: {}, Error: {}",
                session, req.getLastFieldID(), loggedFieldValue, e.getMessage(), e);
            throw e;
        }
    }

    private ServletContext getServletContext()
    {
        MessageContext msgCtx = _wsContext.getMessageContext();
        return (ServletContext)msgCtx.get(MessageContext.SERVLET_CONTEXT);
    }

    private HttpServletRequest getServletRequest()
    {
        MessageContext msgCtx = _wsContext.getMessageContext();
        return (HttpServletRequest)msgCtx.get(MessageContext.SERVLET_REQUEST);
    }

    /**
     * Long.parseLong throws NumberFormatException for a null, blank or non-numeric value such as
     * "12a", and each case becomes a ServiceException whose message includes the raw parameter.
     */
    private long getDeviceIdFromRequestParam()
    {
        HttpServletRequest req = getServletRequest();
        String s = req.getParameter("deviceId");
        try
        {
            return Long.parseLong(s);
        }
        catch (Exception e)
        {
            logger.error(
                "Missing/invalid deviceId parameter from Xerox Conv Auth request: {}",
                s);
            throw new ServiceException(
                "Missing/invalid deviceId parameter from request: " + s);
        }
    }

    private String getDeviceAddress()
    {
        HttpServletRequest req = getServletRequest();
        ConfigManager configManager = (ConfigManager) 
                appContext.getBean("configManager");
        
        // Remote IP resolution is left to WebUtils, which receives the config manager alongside
        // the request.
        return WebUtils.getRemoteIP(req, configManager);
    }
}
