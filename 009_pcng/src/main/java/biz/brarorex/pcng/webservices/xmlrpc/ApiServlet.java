/*
 * Serves the "api" XML-RPC handler over HTTP POST and lets it run only for remote addresses that
 * the authentication manager accepts for the web services API. At startup the base class calls
 * initXMLRPCServlet. That method builds the default server, takes the authentication and
 * application-log managers and the handler from the Spring context, and registers the handler. For
 * each POST the base class calls checkRequest first. A rejected address is logged as a warning and
 * gets an XML-RPC fault, and no RPC runs. GET requests get a plain-text 405 reply instead.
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

public class ApiServlet extends BaseXMLRPCServlet {

    private static final Log logger = LogFactory.getLog(ApiServlet.class);
    /**
     * The base class stores this name as the thread's "USER" value while this servlet runs an RPC.
     */
    private static final String ACCESS_USER = "[system] (api)";

    private AuthenticationManager _authenticationManager;
    private ApplicationLogManager _applicationLogManager;

    @Override
    protected String getAccessUserName() {
        return ACCESS_USER;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The reply has no-cache headers, status 405 and a plain-text explanation, so someone
        // opening the address in a browser gets guidance instead of an XML body.
        WebUtils.setNoCacheHeaders(response);
        response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        response.setContentType("text/plain; charset=utf-8");
        Writer w = response.getWriter();
        w.write("The XML-RPC web services APIs at this address are designed to be accessed via POST requests (not GET).  "
                + "For information about using the APIs see the user manual section 'The XML Web Services API'.");
    }

    @Override
    protected boolean checkRequest(HttpServletRequest request, HttpServletResponse response) {
        // The address comes from the container's view of the connection, and the X-Forwarded-For
        // header is not used in this check.
        String address = request.getRemoteAddr();
        AuthenticationResponse authResponse = getAuthenticationManager().authenticateWebServicesApiAddress(address);
        // On rejection the fault is already in the response, and returning false tells the base
        // class to skip the RPC and write nothing more.
        if (!authResponse.isValid()) {
            _applicationLogManager.log(this.getClass(), ApplicationLogLevelEnum.WARNING, "ApiServlet.ACCESS_DENIED", new String[]{address});
            logger.debug("Denied access to web services request from: " + address);
            reportXMLRPCFault(0, "Access denied. Your IP address is not allowed to access the Web Services API.", response);
            return false;
        }
        return true;
    }

    @Override
    protected XmlRpcServer initXMLRPCServlet(ApplicationContext context) {
        // Both managers must be set here, before any request arrives, because checkRequest uses
        // them.
        XmlRpcServer xmlRpcServer = createDefaultXMLRPCServer();

        setAuthenticationManager((AuthenticationManager) context.getBean("authenticationManager"));
        setApplicationLogManager((ApplicationLogManager) context.getBean("applicationLogManager"));

        ApiRPCHandler apiHandler = (ApiRPCHandler) context.getBean("apiRPCHandler");
        // With Apache XML-RPC the handler name is the method prefix, so clients call this
        // handler's methods as "api.<method>".
        xmlRpcServer.addHandler("api", apiHandler);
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
        _authenticationManager = authenticationManager;
    }
}
