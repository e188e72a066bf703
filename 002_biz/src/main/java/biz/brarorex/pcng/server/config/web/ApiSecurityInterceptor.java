/*
 * Rejects Spring MVC requests from client addresses that are not allowed to use the web services
 * API. preHandle passes request.getRemoteAddr() to the injected AuthenticationManager. If that
 * address is not valid, it writes a warning to the application log and throws
 * UnauthorizedAccessException, which Spring answers with 403 and the configured reason. Both
 * managers must be injected through the setters before the first request.
 */
package biz.brarorex.pcng.server.config.web;

import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationResponse;
import biz.brarorex.pcng.webservices.rest.resources.SecurityRequestFilter;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Capability to restrict access to resources based on checking the remote
 * address.
 */
public class ApiSecurityInterceptor extends HandlerInterceptorAdapter {
	
	private static final Logger logger = LoggerFactory.getLogger(ApiSecurityInterceptor.class);

    private AuthenticationManager authenticationManager;
    
    private ApplicationLogManager applicationLogManager;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        logger.debug(
        		"Check request permissions: {} {} {} {}",
        		request.getRemoteHost(),
                request.getProtocol(),
                request.getMethod(),
                request.getRequestURI()
        );
        // There is no false return path: a denied request ends with the exception, so the handler
        // never runs.
        if (!isResourceAccessAllowed(request)) {
            logger.debug("Access to resource {} denied from {}", request.getRequestURL(), request.getRemoteHost());
            throw new UnauthorizedAccessException();
        }

        return true;
    }


    private boolean isResourceAccessAllowed(HttpServletRequest request) {

        // Only the remote address decides access; the remote host shown in the debug log above
        // plays no part.
        AuthenticationResponse ar = authenticationManager.authenticateWebServicesApiAddress(request.getRemoteAddr());
        if (!ar.isValid()) {
            // Records the denial under the message key, with the address and URI as arguments, in
            // addition to the debug line in preHandle.
            applicationLogManager.logWarn(SecurityRequestFilter.class, "SecurityRequestFilter.access-denied", request.getRemoteAddr(), request.getRequestURI());
            return false;
        }
        return true;
    }

    @Resource
    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    @Resource(name="applicationLogManager")
    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        this.applicationLogManager = applicationLogManager;
    }

   /**
    * When this exception escapes preHandle, the annotation makes Spring answer with 403 Forbidden
    * and this reason.
    */
   @ResponseStatus(value = HttpStatus.FORBIDDEN, reason = "Access to device REST API is denied by configuration")
   public static class UnauthorizedAccessException extends RuntimeException {}
}
