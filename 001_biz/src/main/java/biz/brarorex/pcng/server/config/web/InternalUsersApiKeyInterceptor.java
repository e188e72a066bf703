/*
 * Spring MVC interceptor that lets a request through only when it carries a key equal to the
 * configured internal-users API key. preHandle asks isResourceAccessAllowed, which takes the key
 * from the Authorization header or, if that header is absent, a request parameter of the same
 * name. It then compares that key with the config value. A mismatch raises an exception that
 * Spring maps to HTTP 401. The ConfigManager must be injected through its setter before the first
 * request arrives.
 */
package biz.brarorex.pcng.server.config.web;

import biz.brarorex.pcng.service.ConfigManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Optional;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.HandlerInterceptor;

public class InternalUsersApiKeyInterceptor implements HandlerInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(InternalUsersApiKeyInterceptor.class);

    /**
     * Used both as the header name and as the fallback request parameter name.
     */
    public static final String AUTH_KEY_HEADER_NAME = "Authorization";

    private ConfigManager configManager;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // authentication
        logger.debug("Check request permissions: {} {} {} {}", request.getRemoteHost(), request.getProtocol(), request.getMethod(), request.getRequestURI());
        if (!isResourceAccessAllowed(request)) {
            logger.debug("Access to resource {} denied from {}", request.getRequestURL(), request.getRemoteHost());
            // Throwing rather than returning false lets the @ResponseStatus on the exception set a
            // 401 status on the response.
            throw new UnauthorizedAccessException();
        }

        return true;
    }

    private boolean isResourceAccessAllowed(HttpServletRequest request) {
        String authKey = getAuthKey(request);
        String expectedKey = configManager.getString("api.internal.users.api-key");
        // A blank configured key denies every request, so a missing setting never matches an empty
        // or absent client key.
        if (StringUtils.isBlank(authKey) || StringUtils.isBlank(expectedKey)) {
            return false;
        }

        // MessageDigest.isEqual checks every byte, so for equal-length keys the time taken does
        // not reveal where the first difference lies.
        return MessageDigest.isEqual(authKey.getBytes(StandardCharsets.UTF_8),
                expectedKey.getBytes(StandardCharsets.UTF_8));
    }

    @Nullable
    private String getAuthKey(HttpServletRequest request) {
        // The parameter is read only when the header is absent; a present but empty header yields
        // "" and is denied as blank.
        return Optional.ofNullable(request.getHeader(AUTH_KEY_HEADER_NAME))
                .orElseGet(() -> request.getParameter(AUTH_KEY_HEADER_NAME));
    }


    /**
     * Spring turns this exception into an HTTP 401 response.
     */
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    public static class UnauthorizedAccessException extends RuntimeException { }

    @Autowired
    public void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
    }
}
