/*
 * Admits a Spring MVC request only when it carries the configured API key. The key is read from
 * the Authorization header, or from a request parameter of the same name when the header is
 * absent. It must exactly equal the value held by the injected JarrahApiKey; otherwise preHandle
 * throws UnauthorizedAccessException, which Spring answers with 401. JarrahApiKey must be set
 * through the setter before requests arrive.
 */
package biz.brarorex.pcng.server.config.web;

import biz.brarorex.pcng.service.JarrahApiKey;

import java.util.Optional;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Capability to restrict access to resources based on an API key supplied in
 * the Authorization header or request parameter.
 */
public class JarrahApiKeyInterceptor extends HandlerInterceptorAdapter {
	
	private static final Logger logger = LoggerFactory.getLogger(JarrahApiKeyInterceptor.class);
	
	public static final String AUTH_KEY_HEADER_NAME = "Authorization";
	
	private JarrahApiKey jarrahApiKey;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        logger.debug(
        		"Check request permissions: {} {} {} {}",
        		request.getRemoteHost(),
                request.getProtocol(),
                request.getMethod(),
                request.getRequestURI()
        );
        if (!isResourceAccessAllowed(request)) {
            logger.debug("Access to resource {} denied from {}", request.getRequestURL(), request.getRemoteHost());
            throw new UnauthorizedAccessException();
        }

        return true;
    }


    private boolean isResourceAccessAllowed(HttpServletRequest request) throws Exception {
        // When no key is configured, the Optional is empty and every request is denied. When the
        // request has no key, getAuthKey returns null, which never equals the configured key.
        return jarrahApiKey.get()
        		.map(key -> key.equals(getAuthKey(request)))
        		.orElse(false);
    }
    
    @Nullable
    private String getAuthKey(HttpServletRequest request) {
    	// The header takes precedence, and the parameter is read only when the header is null, so
    	// an empty header value is compared as it is.
    	return Optional.ofNullable(request.getHeader(AUTH_KEY_HEADER_NAME))
    			.orElseGet(() -> request.getParameter(AUTH_KEY_HEADER_NAME));
    }
    
    @Autowired
    public void setJarrahApiKey(JarrahApiKey jarrahApiKey) {
		this.jarrahApiKey = jarrahApiKey;
	}


	@ResponseStatus(HttpStatus.UNAUTHORIZED)
    public static class UnauthorizedAccessException extends RuntimeException {}
}
