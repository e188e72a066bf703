/*
 * Sends outbound SOAP calls to one device's smart authentication web service to read its interface
 * version, start a login for a session ID, or force a session to log out. Every public call gets a
 * fresh port from getProxy, which points it at the device over HTTPS on port 443 at a fixed path.
 * The ports come from one static service object built from a bundled WSDL, with a payload logger
 * attached, that all instances share. Checked SOAP faults from the device are passed on to the
 * caller unchanged.
 */
package biz.brarorex.pcng.ext.device.xerox.convauth;

import biz.brarorex.pcng.ext.device.xerox.XeroxUtil;

import com.papercut.server.lang.ext.device.SOAPLogMessageHandler;
import com.papercut.server.lang.service.ServiceException;
import com.xerox.webservices.office.smart_auth._1.CannotAbortStartedJobsException_Exception;
import com.xerox.webservices.office.smart_auth._1.ForceLogoutRequest;
import com.xerox.webservices.office.smart_auth._1.GetInterfaceVersionRequest;
import com.xerox.webservices.office.smart_auth._1.InitiateLoginRequest;
import com.xerox.webservices.office.smart_auth._1.InterfaceVersion;
import com.xerox.webservices.office.smart_auth._1.NoSuchSessionException_Exception;
import com.xerox.webservices.office.smart_auth._1.NotAllowedException_Exception;
import com.xerox.webservices.office.smart_auth._1.SmartAuthDeviceService;
import com.xerox.webservices.office.smart_auth._1.SmartAuthenticationDevicePort;
import com.xerox.webservices.office.smart_auth._1.UnauthorizedException_Exception;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import jakarta.xml.ws.BindingProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConvAuthSoapOutbound {

    private static final Logger                     logger =
            LoggerFactory.getLogger( ConvAuthSoapOutbound.class );

    private final String                            _hostName;

    /**
     * Built once when the class loads and shared by every instance, so the WSDL is parsed only
     * once; per-device settings go on each port instead.
     */
    private static final SmartAuthDeviceService     SMART_AUTH_DEVICE_SERVICE = createSmartAuthDeviceService();

    public ConvAuthSoapOutbound( final String hostName ) {
        _hostName = hostName;
    }

    /**
     * Joins the device's three version numbers with dots, so major 1, minor 2 and revision 0 give
     * "1.2.0".
     */
    public String getInterfaceVersion() {
        if ( logger.isDebugEnabled() ) {
            logger.debug( "getInterfaceVersion - Device: " + _hostName );
        }

        InterfaceVersion r = getProxy().getInterfaceVersion( new GetInterfaceVersionRequest() );
        logger.debug( "getInterfaceVersion completed" );
        return r.getMajorVersion() + "." + r.getMinorVersion() + "." + r.getRevision();
    }

    /**
     * Copies each argument into one request and sends it; a missing session, a job that cannot be
     * aborted or a rejected caller comes back as the matching declared exception.
     */
    public void forceLogout( String sessionID, String loggedReason, String messageToUser, String residualText,
                             boolean allowCurrentJobToComplete ) throws CannotAbortStartedJobsException_Exception,
                                     NoSuchSessionException_Exception, UnauthorizedException_Exception {
        if ( logger.isDebugEnabled() ) {
            logger.debug( "forceLogout - sessionID: " + sessionID +
                            ", loggedReason: " + loggedReason + " - Device: " + _hostName );
        }
        ForceLogoutRequest req = new ForceLogoutRequest();
        req.setAllowCurrentJobToComplete( allowCurrentJobToComplete );
        req.setLoggedReason( loggedReason );
        req.setMessageToUser( messageToUser );
        req.setResidualText( residualText );
        req.setSessionID( sessionID );
        getProxy().forceLogout( req );
        logger.debug( "forceLogout completed" );
    }

    /**
     * Asks the device to begin a login under the given session ID; a refusal or failed
     * authorisation surfaces as the declared exceptions.
     */
    public void initiateLogin( String newSessionID) throws NotAllowedException_Exception,
            UnauthorizedException_Exception {
        if ( logger.isDebugEnabled() ) {
            logger.debug( "initiateLogin" +
                    " - sessionID: " + newSessionID +
                    ", Device: " + _hostName );
        }
        InitiateLoginRequest req = new InitiateLoginRequest();
        req.setSessionID( newSessionID );
        getProxy().initiateLogin( req );
        logger.debug( "initiateLogin completed" );
    }


    /**
     * Makes a new port and binds it to the URL on each call, so one instance's endpoint never
     * leaks into another's port; a bad URL becomes an unchecked ServiceException.
     */
    private SmartAuthenticationDevicePort getProxy() {
        URL url;
        try {
            url = new URL( "https", _hostName, 443, "/webservices/office/smart_auth/1" );
        } catch ( MalformedURLException e ) {
            throw new ServiceException( e.getMessage(), e );
        }
        SmartAuthenticationDevicePort svc = SMART_AUTH_DEVICE_SERVICE.getSmartAuthDevice();

        XeroxUtil.configurePort( (BindingProvider) svc, url );
        return svc;
    }

    /**
     * Loads the WSDL relative to the SmartAuthDeviceService class and names the service by its
     * namespace and local name, which must match that WSDL.
     */
    private static SmartAuthDeviceService createSmartAuthDeviceService() {
        return SOAPLogMessageHandler.attachPayloadLogger(
                new SmartAuthDeviceService(
                        SmartAuthDeviceService.class.getResource( "WSDL/conv_auth_device.wsdl" ),
                        new QName( "http://www.xerox.com/webservices/office/smart_auth/1", "SmartAuthDeviceService" ) ),
                SmartAuthDeviceService.class );
    }
}
