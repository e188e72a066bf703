/*
 * Serves the external device integration XML-RPC endpoint. checkRequest passes a request only when
 * authenticationManager accepts its remote address as a device address. A rejected address is
 * logged under ExtDeviceApiServlet.ACCESS_DENIED and answered with an XML-RPC fault. Accepted
 * calls go to extDeviceIntegrationXMLRPCAPI, registered under the name "api" on a server whose
 * thread limit comes from ServerConfig. Unlike ClientServlet, it has no site-server check and no
 * async-dispatch overrides.
 */
package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.domain.util.SystemUserAccessEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationXMLRPCAPI;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationResponse;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.xmlrpc.XmlRpcServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class ExtDeviceApiServlet extends BaseXMLRPCServlet {

    private static final Logger logger = LoggerFactory.getLogger(ExtDeviceApiServlet.class);

    /**
     * Taken from the DEVICE_ACCESS_USER entry rather than the client one, so this endpoint is
     * reported under its own access user.
     */
    private static final String ACCESS_USER = SystemUserAccessEnum.DEVICE_ACCESS_USER.getName();

    private static final long serialVersionUID = 634417337218548948L;

    @Autowired
    private AuthenticationManager authenticationManager;

    @Autowired
    private ApplicationLogManager applicationLogManager;

    @Autowired
    private ExtDeviceIntegrationXMLRPCAPI extDeviceIntegrationXMLRPCAPI;

    @Override
    protected String getAccessUserName() {
        return ACCESS_USER;
    }

    @Override
    protected boolean checkRequest(HttpServletRequest request, HttpServletResponse response) {

        String address = getRemoteAddress(request);
        // Device addresses are checked against the device rule, not the client-address rule that
        // ClientServlet uses.
        AuthenticationResponse authResponse = authenticationManager.authenticateDeviceAddress(address);
        if (!authResponse.isValid()) {
            applicationLogManager.log(getClass(), ApplicationLogLevelEnum.WARNING,
                    "ExtDeviceApiServlet.ACCESS_DENIED", new String[]{address});
            // The fault code is 0, the same code ClientServlet uses for its own rejections.
            reportXMLRPCFault(0,
                    "Access denied. Your IP address is not allowed to access the External Device API", response);
            return false;
        }
        return true;
    }

    @Override
    protected XmlRpcServer initXMLRPCServlet(ApplicationContext context) {
        XmlRpcServer xmlRpcServer = createDefaultXMLRPCServer();

        // The device thread limit is separate from the client limit, so each endpoint is sized on
        // its own.
        int maxThreads = ServerConfig.getInstance().getExtDeviceRPCHandlerMaxThreads();
        logger.debug("Initialising ExtDeviceXMLRPCServlet with maxThreads={}", maxThreads);
        xmlRpcServer.setMaxThreads(maxThreads);
        // Under the Apache XML-RPC handler convention, device calls are addressed as
        // "api.<method>".
        xmlRpcServer.addHandler("api", extDeviceIntegrationXMLRPCAPI);

        return xmlRpcServer;
    }

}
