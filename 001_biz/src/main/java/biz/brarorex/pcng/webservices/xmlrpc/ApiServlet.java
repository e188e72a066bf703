/*
 * Serves XML-RPC calls for the general web services API, first checking each caller's remote
 * address and then dispatching the call to one handler. checkRequest refuses every call on a site
 * server. Otherwise it asks the authentication manager whether the address may use the web
 * services API, and on refusal logs the attempt and writes an XML-RPC fault. initXMLRPCServlet
 * registers the handler under "api" on a default server.
 */
package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.domain.util.SystemUserAccessEnum;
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

/**
 * A servlet to handle incoming requests for the XML RPC access to PaperCut.
 *
 */
public class ApiServlet extends BaseXMLRPCServlet {

    private static final Logger logger = LoggerFactory.getLogger(ApiServlet.class);
    /**
     * Read once when the class loads, from the API access entry of the system user enum, and
     * returned by getAccessUserName.
     */
    private static final String ACCESS_USER = SystemUserAccessEnum.API_ACCESS_USER.getName();

    @Autowired
    private AuthenticationManager authenticationManager;
    @Autowired
    private ApplicationLogManager applicationLogManager;

    @Autowired
    private ApiRPCHandler apiHandler;

    @Override
    protected String getAccessUserName() {
        return ACCESS_USER;
    }


    @Override
    protected boolean checkRequest(HttpServletRequest request, HttpServletResponse response) {

        // Runs before the address check, so site servers refuse without any authentication call.
        if (IS_SITE_SERVER) {
            reportXMLRPCFault(0, "This API is not available from a site server.", response);
            return false;
        }

        // No authentication needed. Just check IP address is trusted
        String address = request.getRemoteAddr();
        // Uses the web services address check, not the account API one, so the two servlets can
        // allow different addresses.
        final AuthenticationResponse authResponse = authenticationManager.authenticateWebServicesApiAddress(address);
        if (!authResponse.isValid()) {
            applicationLogManager.log(
                    getClass(),
                    ApplicationLogLevelEnum.WARNING,
                    "ApiServlet.ACCESS_DENIED",
                    new String[]{address});
            logger.debug("Denied access to web services request from: " + address);

            // Uses fault code 0, the same code as the site server refusal.
            reportXMLRPCFault(0, "Access denied. Your IP address is not allowed to access the Web Services API.", response);
            return false;
        }

        return true;
    }


    @Override
    protected XmlRpcServer initXMLRPCServlet(ApplicationContext context) {
        XmlRpcServer xmlRpcServer = createDefaultXMLRPCServer();

        // Init general API handler
        xmlRpcServer.addHandler("api", apiHandler);

        return xmlRpcServer;
    }
}
