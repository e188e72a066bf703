/*
 * Serves the release station XML-RPC API, admitting callers only by their remote IP address.
 * checkRequest asks the authentication manager to validate that address; on refusal it logs a
 * warning and writes an XML-RPC fault to the response. initXMLRPCServlet builds the server, caps
 * its threads from the server config and registers one injected handler. The manager, logger and
 * handler fields are Spring-injected.
 */
package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.domain.util.SystemUserAccessEnum;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationResponse;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.xmlrpc.XmlRpcServer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class ReleaseStationServlet extends BaseXMLRPCServlet {

    /**
     * Resolved once at class load from the release-station entry of the system user enum.
     */
    private static final String ACCESS_USER = SystemUserAccessEnum.RELEASE_ACCESS_USER.getName();

    private static final long serialVersionUID = 6896663634254282447L;

    @Autowired private AuthenticationManager authenticationManager;

    @Autowired private ApplicationLogManager applicationLogManager;

    @Autowired private ReleaseStationRPCHandler releaseStationHandler;

    @Override
    protected String getAccessUserName() {
        return ACCESS_USER;
    }

    @Override
    protected boolean checkRequest(HttpServletRequest req, HttpServletResponse res) {
        String address = getRemoteAddress(req);
        AuthenticationResponse response = authenticationManager.authenticateReleaseStationAddress(address);
        if (!response.isValid()) {
            // The rejected address is passed as the log message argument.
            String[] args = new String[] { address };
            applicationLogManager.log(this.getClass(), ApplicationLogLevelEnum.WARNING,
                    "ReleaseStationServlet.ACCESS_DENIED", args);

            // Writes the fault into the response before returning false.
            reportXMLRPCFault(0, "Access denied. Your IP address is not allowed to access the Release Station API.",
                    res);
            return false;
        }
        return true;
    }

    @Override
    protected XmlRpcServer initXMLRPCServlet(ApplicationContext context) {
        XmlRpcServer xmlRpcServer = createDefaultXMLRPCServer();
        xmlRpcServer.setMaxThreads(ServerConfig.getInstance().getClientRPCHandlerMaxThreads());
        // One handler instance is registered under both names, so calls using either prefix reach
        // the same handler.
        xmlRpcServer.addHandler("releaseStation", releaseStationHandler);
        xmlRpcServer.addHandler("release-station", releaseStationHandler);
        return xmlRpcServer;
    }
}
