/*
 * Serves the device integration handler through XML-RPC with no per-request address check.
 * initXMLRPCServlet builds the default server and registers the handler taken from the Spring
 * context, and the base class runs each POST through it.
 */
package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationXMLRPCAPI;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xmlrpc.XmlRpcServer;
import org.springframework.context.ApplicationContext;

public class ExtDeviceApiServlet extends BaseXMLRPCServlet {

    /**
     * The base class stores this name as the thread's "USER" value during each RPC.
     */
    private static final String ACCESS_USER = "[system] (device)";

    private AuthenticationManager _authenticationManager;
    private ApplicationLogManager _applicationLogManager;

    @Override
    protected String getAccessUserName() {
        return ACCESS_USER;
    }

    /**
     * Returns true for every request, so the base class never writes an access-denied fault for
     * this servlet.
     */
    @Override
    protected boolean checkRequest(HttpServletRequest request, HttpServletResponse response) {
        // No address check is performed for device requests.
        return true;
    }

    @Override
    protected XmlRpcServer initXMLRPCServlet(ApplicationContext context) {
        XmlRpcServer xmlRpcServer = createDefaultXMLRPCServer();

        ExtDeviceIntegrationXMLRPCAPI externalDeviceApiHandler = (ExtDeviceIntegrationXMLRPCAPI) context.getBean("extDeviceApiRPCHandler");
        // Registered as "api" like in ApiServlet, but in this servlet's own server, so the same
        // method prefix reaches a different handler depending on which servlet the client posts
        // to.
        xmlRpcServer.addHandler("api", externalDeviceApiHandler);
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
