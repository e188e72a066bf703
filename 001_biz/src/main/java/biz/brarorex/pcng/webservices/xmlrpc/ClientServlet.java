/*
 * Serves the user-client XML-RPC endpoint. It refuses every request on a site server, then refuses
 * client addresses that authenticationManager does not accept, logging each denied address.
 * Accepted requests go to clientHandler, registered under the name "client" on an XML-RPC server
 * whose thread limit comes from ServerConfig. A request is dispatched asynchronously only when the
 * server uses async requests and the request body mentions getPendingActions.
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.xmlrpc.XmlRpcServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class ClientServlet extends BaseXMLRPCServlet {

    private static final Logger logger = LoggerFactory.getLogger(ClientServlet.class);

    /**
     * Resolved once when the class loads and returned unchanged by getAccessUserName.
     */
    private static final String ACCESS_USER = SystemUserAccessEnum.CLIENT_ACCESS_USER.getName();

    private static final long serialVersionUID = 3666233572392888418L;

    @Autowired
    private AuthenticationManager authenticationManager;

    @Autowired
    private ApplicationLogManager applicationLogManager;

    @Autowired
    private ClientRPCHandler clientHandler;

    @Override
    protected String getAccessUserName() {
        return ACCESS_USER;
    }

    @Override
    protected boolean checkRequest(HttpServletRequest request, HttpServletResponse response) {
        // The site-server check comes before any address lookup, so a site server rejects even
        // allowed addresses and never calls the authentication manager.
        if (IS_SITE_SERVER) {
            reportXMLRPCFault(0,
                    "User clients must not connect to site servers. " +
                            "Configure the user client to connect to Primary Application Server.", response);
            return false;
        }

        String address = getRemoteAddress(request);
        // The address comes from the inherited getRemoteAddress, so whatever that returns is what
        // gets authenticated and logged.
        AuthenticationResponse authResponse = authenticationManager.authenticateClientAddress(address);
        if (!authResponse.isValid()) {
            // The denied address is the only message argument for the ACCESS_DENIED log key.
            applicationLogManager.log(getClass(), ApplicationLogLevelEnum.WARNING, "ClientServlet.ACCESS_DENIED",
                    new String[]{address});
            reportXMLRPCFault(0,
                    "Access denied. Your IP address is not allowed to access the Client API.", response);
            return false;
        }

        return true;
    }

    @Override
    protected XmlRpcServer initXMLRPCServlet(ApplicationContext context) {
        XmlRpcServer xmlRpcServer = createDefaultXMLRPCServer();

        // The client thread limit is read once here, when the XML-RPC server is built.
        xmlRpcServer.setMaxThreads(ServerConfig.getInstance().getClientRPCHandlerMaxThreads());
        // Under the Apache XML-RPC handler convention, calls reach this handler as
        // "client.<method>".
        xmlRpcServer.addHandler("client", clientHandler);

        return xmlRpcServer;
    }

    @Override
    boolean isAsyncDispatchSupported() {
        // Use async requests only if the server is configured for them
        return isServerUsingAsyncRequests();
    }

    @Override
    boolean isAsyncDispatchAllowed(final HttpServletRequest request) {
        // Only use async requests for the "getPendingActions" API method
        try (final var inReq = new BufferedReader(
                new InputStreamReader(getRequestBodyStream(request), StandardCharsets.UTF_8))) {
            // This is a plain substring test on each line, so a body that mentions
            // getPendingActions anywhere, even inside a parameter value, qualifies. anyMatch stops
            // reading at the first matching line, and try-with-resources closes the reader.
            return inReq.lines().anyMatch(l -> l.contains("getPendingActions"));
        } catch (IOException e) {
            // A read failure is logged and falls through to false, so the request is handled
            // synchronously.
            logger.error("Cannot read request body", e);
        }
        // Couldn't read request, default to handling synchronously.
        return false;
    }
}
