/*
 * Buffers HTML responses on secure connections so the device receives the body in one write rather
 * than in pieces. doFilter passes a non-secure request straight down the chain. It does the same
 * for a response whose content type is already set to something other than text/html. Otherwise it
 * wraps the response in a ContentCachingResponseWrapper, lets the chain write into that cache and
 * then copies the cached body to the real response.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.ContentCachingResponseWrapper;

/**
 * Caching response filter which buffers the response from the Spring Web app
 * on secure connections before writing the IO response buffer to the MFP
 * device in one go.
 */
public class ServletResponseBufferFilter implements Filter {

    private static final Logger logger =
            LoggerFactory.getLogger(ServletResponseBufferFilter.class);

    @Override
    public void init(FilterConfig filterConfig) {
        logger.debug("Sharp OSA 3+ servlet response buffer filter initialized.");
    }

    @Override
    public void destroy() {
        logger.debug("Sharp OSA 3+ servlet response buffer filter destroyed.");
    }

    @Override
    public void doFilter(
            ServletRequest request,
            ServletResponse response,
            FilterChain chain)
            throws IOException, ServletException {

        if (!request.isSecure()) {
            logger.debug("Connection is not secure. Bypassing filter.");
            chain.doFilter(request, response);
            return;
        }

        // The content type is checked before the chain runs, so a type that has not been set yet
        // (null) is treated as HTML and the response is buffered.
        if (response.getContentType() != null
                && !response.getContentType().contains("text/html")) {
            logger.debug("Not an HTML response. Bypassing filter.");
            chain.doFilter(request, response);
            return;
        }

        logger.debug("Secure connection. Buffering response.");
        ContentCachingResponseWrapper wrappedResponse =
                new ContentCachingResponseWrapper((HttpServletResponse) response);
        chain.doFilter(request, wrappedResponse);

        logger.debug("Writing buffered response to device.");
        // Without this copy, the body written into the cache would never reach the device.
        wrappedResponse.copyBodyToResponse();

    }

}
