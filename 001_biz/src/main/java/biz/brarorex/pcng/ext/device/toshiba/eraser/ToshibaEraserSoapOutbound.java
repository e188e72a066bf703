/*
 * Wraps one logged-in SOAP session to a device's output management service and reads its serial
 * number and its erase, reuse and reject counts. The constructor takes a pooled reference whose
 * key is the service URI and whose value is the port, logs in at once and keeps the session token
 * that every later call passes. logout ends the session and always returns the port to the pool,
 * so each instance must finish with logout. Static helpers build the service URI and configure
 * ports from one shared service that is created from the bundled WSDL when the class loads.
 */
package biz.brarorex.pcng.ext.device.toshiba.eraser;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaUtils;
import biz.brarorex.pcng.util.SimpleObjectPool;

import com.papercut.server.lang.ext.device.SOAPLogMessageHandler;

import jakarta.xml.ws.BindingProvider;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import toshiba.eraser.common.DeviceBasicInfoType;
import toshiba.eraser.common.SessionTokenType;
import toshiba.eraser.outputmanagementservice.EBridgeServiceException;
import toshiba.eraser.outputmanagementservice.OutputManagementService;
import toshiba.eraser.outputmanagementservice.OutputManagementServicePortType;
import toshiba.eraser.userservice.userauthentication.UserAuthenticationType;

/**
 * Handles the outbound (i.e. PaperCut to Toshiba) SOAP for the Toshiba Eraser.
 */
public class ToshibaEraserSoapOutbound {
    private final static Logger logger = LoggerFactory.getLogger(ToshibaEraserSoapOutbound.class);
    /**
     * This is built once during class initialisation, so an error resolving the WSDL URL surfaces
     * as a failure to initialise the class.
     */
    private final static OutputManagementService SOAP_SERVICE = createSoapService();

    private final String hostName;
    private final OutputManagementServicePortType port;
    private final SessionTokenType session;

    private final SimpleObjectPool.PoolRef portRef;

    public ToshibaEraserSoapOutbound(SimpleObjectPool.PoolRef portRef, String userName, String passwd) throws
        EBridgeServiceException {
        // The pool key must be a URI and the value an OutputManagementServicePortType, or these
        // casts throw ClassCastException.
        this.hostName = ((URI) portRef.getKey()).getHost();
        logger.debug("Establishing Toshiba SOAP connection to: {}, user: {}", hostName, userName);

        this.portRef = portRef;
        this.port = (OutputManagementServicePortType) portRef.getValue();
        UserAuthenticationType authType = new UserAuthenticationType();
        authType.setLoginName(userName);
        authType.setPassword(passwd);

        logger.debug("SOAP Method: login");
        long startTime = System.currentTimeMillis();
        // A login failure throws EBridgeServiceException out of the constructor.
        this.session = port.login(authType);

        // The elapsed time is measured only when debug logging is on; startTime is taken
        // regardless.
        if (logger.isDebugEnabled()) {

            long endTime = System.currentTimeMillis();

            logger.debug("Successfully logged in on device: {} took: {} milliseconds",
                hostName, (
                    endTime - startTime));
        }
    }

    public void logout() {
        logger.debug("SOAP Method: logout on device: {}", hostName);

        // Logout errors are logged, not rethrown, so the caller always returns normally.
        try {
            port.logout(session);
        } catch (Exception e) {
            logger.error("Error occurred logging out device session on device: {}",
                hostName, e);
        } finally {
            // The release sits in finally so the port goes back to the pool even when logout
            // throws.
            portRef.release();
        }

    }

    public String getSerialNumber() throws EBridgeServiceException {
        logger.debug("SOAP Method: getBasicDeviceInfo on device: {}", hostName);
        DeviceBasicInfoType basicInfo = port.getBasicDeviceInfo(session);
        logger.debug("Got basic info with serialNo = {} on device: {}", basicInfo.getMFPSerialNumber(), hostName);
        return basicInfo.getMFPSerialNumber();
    }

    public int getEraseCount() throws EBridgeServiceException {
        logger.debug("SOAP Method: getEraseCount on device: {}", hostName);
        String userName = "";
        String departmentId = "";

        return port.getEraseCount(userName, departmentId, session);

    }

    public int getReuseCount() throws EBridgeServiceException {
        logger.debug("SOAP Method: getReuseCount on device: {}", hostName);
        String userName = "";
        String departmentId = "";

        return port.getReuseCount(userName, departmentId, session);
    }

    public int getRejectCount() throws EBridgeServiceException {
        logger.debug("SOAP Method: getRejectCount on device: {}", hostName);
        String userName = "";
        String departmentId = "";

        return port.getRejectCount(userName, departmentId, session);
    }

    public static URI getOutputManagerServiceURI(final String hostName, final int port, final boolean secure) {
        try {
            return new URL(secure ? "https" : "http", hostName, port, "/OutputManagementService/").toURI();

        } catch (MalformedURLException | URISyntaxException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

    }

    public static OutputManagementServicePortType getOutputManagementServicePort(final URI uri) {
        // Each call gets a port from the shared service and points it at the given URI, so ports
        // for different devices share one service instance.
        final OutputManagementServicePortType port = SOAP_SERVICE.getOutputManagementServicePort();
        ToshibaUtils.configureOutboundSoapPort((BindingProvider) port, uri);
        return port;
    }

    private static OutputManagementService createSoapService() {
        final URL wsdlURL;

        try {
            // The WSDL is found relative to where the generated service class sits, in a WSDL
            // directory beside its package directory.
            final URL baseURL = OutputManagementService.class.getResource("OutputManagementService.class");
            wsdlURL = new URL(baseURL, "../WSDL/OutputManagementServiceBinding.wsdl");
        } catch (final MalformedURLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        final QName serviceQName = new QName("http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService",
            "OutputManagementService");
        return SOAPLogMessageHandler.attachPayloadLogger(
            new OutputManagementService(wsdlURL, serviceQName), OutputManagementService.class);
    }

    public String getHostname() {
        return hostName;
    }

}
