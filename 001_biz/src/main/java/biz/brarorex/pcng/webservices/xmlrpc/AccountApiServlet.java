/*
 * Serves XML-RPC calls for the account API, first checking each caller's remote address and then
 * dispatching the call to one handler. checkRequest refuses every call on a site server. Otherwise
 * it asks the authentication manager whether the address is allowed, and on refusal logs the
 * attempt and writes an XML-RPC fault. initXMLRPCServlet builds the default server and registers
 * the handler under "ext-acct".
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
 * A servlet to handle incoming requests for the XML RPC access to PaperCut's Account API.
 *
 */
public class AccountApiServlet extends BaseXMLRPCServlet {

    private static final Logger logger = LoggerFactory.getLogger(AccountApiServlet.class);
    /**
     * Read once when the class loads, from the account access entry of the system user enum, and
     * returned by getAccessUserName.
     */
    private static final String ACCESS_USER = SystemUserAccessEnum.ACCOUNT_ACCESS_USER.getName();

    @Autowired
    private AuthenticationManager authenticationManager;
    @Autowired
    private ApplicationLogManager applicationLogManager;

    @Autowired
    private AccountApiRPCHandler apiHandler;

    @Override
    protected String getAccessUserName() {
        return ACCESS_USER;
    }


    @Override
    protected boolean checkRequest(HttpServletRequest request, HttpServletResponse response) {

        // Runs before the address lookup, so a site server answers with this fault without
        // consulting the authentication manager.
        if (IS_SITE_SERVER) {
            reportXMLRPCFault(0, "This API is not available from a site server.", response);
            return false;
        }

        // No authentication needed. Just check IP address is trusted
        String address = request.getRemoteAddr();
        final AuthenticationResponse authResponse = authenticationManager.authenticateAccountApiAddress(address);
        if (!authResponse.isValid()) {
            // A refused address goes to the application log at warning level, as the only
            // parameter of the access denied key, and also to the debug log.
            applicationLogManager.log(
                    getClass(),
                    ApplicationLogLevelEnum.WARNING,
                    "AccountApiServlet.ACCESS_DENIED",
                    new String[]{address});
            logger.debug("Denied access to web services request from: " + address);

            reportXMLRPCFault(0, "Access denied. Your IP address is not allowed to access the Account API.  " +
                    "Please add the IP address of your server to the list of allowed IP addresses.", response);
            return false;
        }

        return true;
    }


    @Override
    protected XmlRpcServer initXMLRPCServlet(ApplicationContext context) {
        XmlRpcServer xmlRpcServer = createDefaultXMLRPCServer();

        // Init Account API handler
        xmlRpcServer.addHandler("ext-acct", apiHandler);

        return xmlRpcServer;
    }


}
