package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.domain.util.SystemUserAccessEnum;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationResponse;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xmlrpc.XmlRpcServer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Servlet implementation of the server -> client release station XML-RPC
 * interface.
 *
 */
public class ReleaseStationServlet extends BaseXMLRPCServlet {

    /** The name of the user identity used by this servlet */
    private static final String ACCESS_USER = SystemUserAccessEnum.RELEASE_ACCESS_USER.getName();

    @Autowired
    private AuthenticationManager authenticationManager;

    @Autowired
    private ApplicationLogManager applicationLogManager;

    @Autowired
    private ReleaseStationRPCHandler releaseStationHandler;

    /**
     * {@inheritDoc}
     *
     * @return the {@link SystemUserAccessEnum#RELEASE_ACCESS_USER} username.
     */
    @Override
    protected String getAccessUserName() {
        // This identity is returned for every release station request.
        return ACCESS_USER;
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * Check request by verifying that the remote address is allowed to access
     * the release station API, logging the address if it is not.
     */
    @Override
    protected boolean checkRequest(HttpServletRequest request, HttpServletResponse response) {
        String address = getRemoteAddress(request);
        // Only the address is checked here. Unlike print providers, there is no version check and
        // no redirect.
        AuthenticationResponse authResponse = authenticationManager.authenticateReleaseStationAddress(address);
        if (!authResponse.isValid()) {
            applicationLogManager.log(getClass(), ApplicationLogLevelEnum.WARNING,
                    "ReleaseStationServlet.ACCESS_DENIED", new String[] {address});
            // Uses the same generic fault code 0 as the provider access denial.
            reportXMLRPCFault(0, "Access denied. Your IP address is not allowed to access the Release Station API.",
                    response);
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * Creates and initializes a {@link XmlRpcServer} to handle release station
     * communications.
     */
    @Override
    protected XmlRpcServer initXMLRPCServlet(ApplicationContext context) {
        XmlRpcServer xmlRpcServer = createDefaultXMLRPCServer();
        // Shares the general client thread limit rather than the print provider one.
        xmlRpcServer.setMaxThreads(ServerConfig.getInstance().getClientRPCHandlerMaxThreads());

        // Add xml rpc handlers
        xmlRpcServer.addHandler("releaseStation", releaseStationHandler);
        // Both spellings map to one handler, so either name reaches the same methods.
        xmlRpcServer.addHandler("release-station", releaseStationHandler);
        return xmlRpcServer;
    }

}
