/*
 * Serves the net-provider XML-RPC API to callers whose IP address passes a check.
 * initXMLRPCServlet takes the authentication manager, the log manager and the
 * "netProviderRPCHandler" bean from the Spring context and registers the handler. checkRequest
 * asks the authentication manager about the caller's remote address and rejects it with a logged
 * warning and an XML-RPC fault. checkRequest reads both managers, so they must be set during
 * initialisation first.
 */
package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationResponse;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.xmlrpc.XmlRpcServer;
import org.springframework.context.ApplicationContext;

public class NetProviderServlet extends BaseXMLRPCServlet {
	private static final String ACCESS_USER = "[system] (net)";
	private AuthenticationManager _authenticationManager;
	private ApplicationLogManager _applicationLogManager;

	@Override
	protected String getAccessUserName() {
		return ACCESS_USER;
	}

	@Override
	protected boolean checkRequest(HttpServletRequest request,
			HttpServletResponse response) {
		// Only the remote address is checked, and no credentials are read, so access depends
		// entirely on the caller's IP.
		String address = request.getRemoteAddr();
		AuthenticationResponse authResponse = getAuthenticationManager()
				.authenticateNetProviderAddress(address);
		if (!authResponse.isValid()) {
			// The address goes in as the message argument so the warning names the rejected
			// caller.
			_applicationLogManager.log(getClass(), ApplicationLogLevelEnum.WARNING,
					"NetProviderServlet.ACCESS_DENIED", new String[] { address });
			// The fault is written straight into the response, and false then tells the caller of
			// checkRequest that the request was refused.
			reportXMLRPCFault(0, "Access denied. Your IP address is not allowed to access the Net Provider API.", response);
			return false;
		}
		return true;
	}

	@Override
	protected XmlRpcServer initXMLRPCServlet(ApplicationContext context) {
		XmlRpcServer xmlRpcServer = createDefaultXMLRPCServer();
		
		setAuthenticationManager((AuthenticationManager) context
				.getBean("authenticationManager"));
		
		setApplicationLogManager((ApplicationLogManager) context
				.getBean("applicationLogManager"));
		
		NetProviderRPCHandler netProviderHandler = (NetProviderRPCHandler) context
				.getBean("netProviderRPCHandler");
		//Register the handler
		xmlRpcServer.addHandler("net-provider", netProviderHandler);
		
		return xmlRpcServer;
	}

	/**
	 * @return the _applicationLogManager
	 */
	public ApplicationLogManager getApplicationLogManager() {
		return _applicationLogManager;
	}

	/**
	 * @param applicationLogManager the _applicationLogManager to set
	 */
	public void setApplicationLogManager(
			ApplicationLogManager applicationLogManager) {
		_applicationLogManager = applicationLogManager;
	}

	/**
	 * @return the _authenticationManager
	 */
	public AuthenticationManager getAuthenticationManager() {
		return _authenticationManager;
	}

	/**
	 * @param authenticationManager the _authenticationManager to set
	 */
	public void setAuthenticationManager(
			AuthenticationManager authenticationManager) {
		_authenticationManager = authenticationManager;
	}
}
