package com.papercut.server.lang.ext.device;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.ContentCachingResponseWrapper;

/**
 * Servlet filter that logs the requests a device sends and the responses it gets, at debug level. Subclasses mask
 * secrets (passwords, card numbers) in the logged text. While a request is handled, the address of the device is kept
 * in the logging context ({@value #MDC_DEVICE_ADDRESS}); {@link #cleanup()} removes it.
 */
public abstract class LogFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(LogFilter.class);

    protected static final String MDC_DEVICE_ADDRESS = "device-address";

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        MDC.put(MDC_DEVICE_ADDRESS, request.getRemoteAddr());
        if (!logger.isDebugEnabled() || !(request instanceof HttpServletRequest)
                || !(response instanceof HttpServletResponse)) {
            chain.doFilter(request, response);
            return;
        }
        final ContentCachingRequestWrapper req = new ContentCachingRequestWrapper((HttpServletRequest) request);
        final ContentCachingResponseWrapper resp = new ContentCachingResponseWrapper((HttpServletResponse) response);
        try {
            chain.doFilter(req, resp);
        } finally {
            logger.debug("Request {} from {}: {}", req.getRequestURI(), req.getRemoteAddr(),
                    securityFilterRequestString(new String(req.getContentAsByteArray(), StandardCharsets.UTF_8)));
            logger.debug("Response {} to {}: {}", resp.getStatus(), req.getRemoteAddr(),
                    securityFilterResponseString(new String(resp.getContentAsByteArray(), StandardCharsets.UTF_8)));
            resp.copyBodyToResponse();
        }
    }

    /**
     * Removes what this filter kept for the current thread.
     */
    protected void cleanup() {
        MDC.remove(MDC_DEVICE_ADDRESS);
    }

    /**
     * @return the request text to log, with any secrets masked
     */
    public String securityFilterRequestString(String requestStr) {
        return requestStr;
    }

    /**
     * @return the response text to log, with any secrets masked
     */
    public String securityFilterResponseString(String responseStr) {
        return responseStr;
    }
}
