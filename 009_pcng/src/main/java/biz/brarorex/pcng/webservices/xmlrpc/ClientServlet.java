/*
 * Serves the "client" XML-RPC handler and lets it run only for remote addresses the authentication
 * manager allows for client access. initXMLRPCServlet builds the default server, caps its handler
 * threads from the server configuration, takes the managers and handler from the Spring context,
 * and registers the handler. The base class passes each POST through checkRequest. A rejected
 * address is logged as a warning and gets an XML-RPC fault, and its call is not run.
 */
package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xmlrpc.XmlRpcServer;
import org.springframework.context.ApplicationContext;

public class ClientServlet extends BaseXMLRPCServlet {

    /**
     * The base class stores this name as the thread's "USER" value during each RPC.
     */
    private static final String ACCESS_USER = "[system] (client)";

    private AuthenticationManager _authenticationManager;
    private ApplicationLogManager _applicationLogManager;

    @Override
    protected String getAccessUserName() {
        return ACCESS_USER;
    }

    @Override
    protected boolean checkRequest(HttpServletRequest request, HttpServletResponse response) {
        String address = request.getRemoteAddr();
        // Uses the client-address check, which is a separate rule from the one ApiServlet uses.
        AuthenticationResponse authResponse = getAuthenticationManager().authenticateClientAddress(address);
        if (!authResponse.isValid()) {
            _applicationLogManager.log(this.getClass(), ApplicationLogLevelEnum.WARNING, "ClientServlet.ACCESS_DENIED", new String[]{address});
            // After writing the fault, returning false stops the base class from executing the
            // RPC.
            reportXMLRPCFault(0, "Access denied. Your IP address is not allowed to access the Client API.", response);
            return false;
        }
        return true;
    }

    @Override
    protected XmlRpcServer initXMLRPCServlet(ApplicationContext context) {
        XmlRpcServer xmlRpcServer = createDefaultXMLRPCServer();

        // Limits how many handler threads the XmlRpcServer may run at once, using the configured
        // value.
        xmlRpcServer.setMaxThreads(ServerConfig.getInstance().getClientRPCHandlerMaxThreads());

        // Both managers must be set here, before any request, because checkRequest uses them.
        setAuthenticationManager((AuthenticationManager) context.getBean("authenticationManager"));
        setApplicationLogManager((ApplicationLogManager) context.getBean("applicationLogManager"));

        ClientRPCHandler clientHandler = (ClientRPCHandler) context.getBean("clientRPCHandler");
        // The handler name is the method prefix, so clients call these methods as
        // "client.<method>".
        xmlRpcServer.addHandler("client", clientHandler);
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
