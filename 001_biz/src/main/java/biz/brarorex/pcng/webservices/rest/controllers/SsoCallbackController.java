/*
 * Receives the SAML identity provider's form POST, hands the RelayState and the encoded
 * SAMLResponse to AuthService, then redirects the browser to a Tapestry page. The page is chosen
 * from the state before anything can fail, so success and failure land on the same page, with a
 * success or failure listener named in the link.
 */
package biz.brarorex.pcng.webservices.rest.controllers;

import biz.brarorex.pcng.service.auth.AuthService;

import com.papercut.server.tapestry.TapestryWebUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/sso/callback")
public class SsoCallbackController {
	
	private static final Logger logger = LoggerFactory.getLogger(SsoCallbackController.class);
	
	private static final String SSO_LOGIN_SUCCESS = "ssoLoginSuccess";
	private static final String SSO_LOGIN_FAILED = "ssoLoginFailed";
	
	private final AuthService authService;
	
	@Autowired
	public SsoCallbackController(AuthService authService) {
		this.authService = authService;
	}
	
	@PostMapping("/saml")
	public void handleSamlPostCallback(HttpServletRequest request, HttpServletResponse response) throws IOException {

		logger.debug("Received SAML POST callback");

		String stateParam = request.getParameter("RelayState");
		String encodedSamlResponseString = request.getParameter("SAMLResponse");

		// Evaluated outside the try block, so the failure redirect can use the same page.
		String targetPage = authService.isTestFlow(stateParam) ? "SsoTestResult" : "Home";

		try {
			authService.storeResponse(stateParam, encodedSamlResponseString);

			// Only the success link carries the state, UTF-8 encoded so that it stays a single
			// query value after the direct link.
			String encodedState = URLEncoder.encode(stateParam, StandardCharsets.UTF_8);
			String redirectUrl = TapestryWebUtils.getDirectLinkFor(targetPage, SSO_LOGIN_SUCCESS)
					+ "&state=" + encodedState;
			response.sendRedirect(redirectUrl);
		} catch (Exception e) {
			// A failure from storing the response or building the link is logged at debug level
			// only.
			logger.debug("Unexpected error during SSO callback", e);

			// Redirect to target page with error
			response.sendRedirect(TapestryWebUtils.getDirectLinkFor(targetPage, SSO_LOGIN_FAILED));
		}
	}
}
