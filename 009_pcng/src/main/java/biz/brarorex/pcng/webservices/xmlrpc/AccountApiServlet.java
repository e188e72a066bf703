/*
 * Exposes the account API handler over XML-RPC and turns away GET requests. At initialization it
 * takes the authentication manager, the application log manager and the handler bean from the
 * Spring context. It then registers the handler under "ext-acct" on a default XML-RPC server.
 * checkRequest accepts or rejects each request by the caller's IP address. A rejected address is
 * logged and answered with an XML-RPC fault.
 */
package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationResponse;
import biz.brarorex.pcng.web.util.WebUtils;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.XmlRpcServer;
import org.springframework.context.ApplicationContext;

/**
 * Class used to access the account API provider services as XMLRPC requests from external hosts.
 * The actual implementation is provided via the AccountApiRPCHandler.
 */
public class AccountApiServlet extends BaseXMLRPCServlet {

    private static final Log logger = LogFactory.getLog(AccountApiServlet.class);

    /**
     * Name that requests through this servlet are attributed to, returned by getAccessUserName.
     */
    private static final String ACCESS_USER = "[system] (account)";

    private AuthenticationManager _authenticationManager;
    private ApplicationLogManager _applicationLogManager;

    @Override
    protected String getAccessUserName() {
        return ACCESS_USER;
    }

    /*
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET gets a 405 Method Not Allowed with a plain-text hint. The no-cache headers keep
        // clients and proxies from storing this refusal.
        WebUtils.setNoCacheHeaders(response);
        response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        response.setContentType("text/plain; charset=utf-8");
        Writer w = response.getWriter();
        w.write("The XML-RPC web services APIs at this address are designed to be accessed via POST requests (not GET).  For information about using the APIs see the user manual section 'The XML Web Services API'.");
    }

    @Override
    protected boolean checkRequest(HttpServletRequest request, HttpServletResponse response) {

        // Check that remote address has access to APIs
        String address = request.getRemoteAddr();
        // Access depends only on the remote address; this check asks for no credentials.
        AuthenticationResponse authResponse = getAuthenticationManager().authenticateAccountApiAddress(address);
        if (!authResponse.isValid()) {
            // A denial is recorded twice: as a WARNING in the application log with the address as
            // its argument, and as a debug line.
            _applicationLogManager.log(getClass(), ApplicationLogLevelEnum.WARNING, "AccountApiServlet.ACCESS_DENIED", new String[]{address});
            logger.debug("Denied access to web services request from: " + address);
            // The fault is written with code 0 and a message asking for the server's IP address to
            // be added to the allowed list.
            reportXMLRPCFault(0, "Access denied. Your IP address is not allowed to access the Account API." +
                    "  Please add the IP address of your server to the list of allowed IP addresses.", response);
            // Returning false tells the caller that the request was refused and a fault has
            // already been written.
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected XmlRpcServer initXMLRPCServlet(ApplicationContext context) {

        XmlRpcServer xmlRpcServer = createDefaultXMLRPCServer();
        // Both managers are set during initialization because checkRequest uses them on every
        // request.
        setAuthenticationManager((AuthenticationManager) context.getBean("authenticationManager"));
        setApplicationLogManager((ApplicationLogManager) context.getBean("applicationLogManager"));
        AccountApiRPCHandler apiHandler =
                (AccountApiRPCHandler) context.getBean("accountApiRPCHandler");
        // With the "ext-acct" prefix, callers invoke methods as ext-acct.getUserDetails,
        // ext-acct.adjustUserBalance and so on.
        xmlRpcServer.addHandler("ext-acct", apiHandler);
        return xmlRpcServer;
    }

    public ApplicationLogManager getApplicationLogManager() {
        return _applicationLogManager;
    }

    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        this._applicationLogManager = applicationLogManager;
    }

    public AuthenticationManager getAuthenticationManager() {
        return _authenticationManager;
    }

    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        this._authenticationManager = authenticationManager;
    }
}
