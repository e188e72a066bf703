/*
 * Adds X-XSS-Protection and X-Content-Type-Options to each response, plus X-Frame-Options
 * SAMEORIGIN unless the config flag auth.allow-iframe-embed is true, and then passes the request
 * down the chain. The ConfigManager arrives through the @Autowired setter and must be set before
 * the first request, because doFilter reads the flag on every call.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.webservices.servlet.AutoWiringFilter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This filter adds security headers to ALL HTTP Responses.
 */
public class SecurityHeaderFilter extends AutoWiringFilter {

    private static final Logger logger = LoggerFactory.getLogger(SecurityHeaderFilter.class);

    private ConfigManager configManager;

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {

        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // The flag defaults to false, so framing is limited to the same origin when the key is not
        // set.
        boolean allowFraming = configManager.getBoolean("auth.allow-iframe-embed", false);

        Map<String, String> headers = new HashMap<>();

        headers.put("X-XSS-Protection", "1");

        headers.put("X-Content-Type-Options", "nosniff");

        // Only allow framing by the same origin unless embedding is enabled
        if (!allowFraming) {
            headers.put("X-Frame-Options", "SAMEORIGIN");
        }

        logger.trace("Adding HTTP headers to response: {}", headers.keySet());

        // Headers are added before the chain runs, while the response can still take them;
        // addHeader appends, so a header of the same name set earlier would end up with two
        // values.
        headers.forEach(httpResponse::addHeader);
        chain.doFilter(request, response);
    }

    /**
     * Setter injection point for the ConfigManager that doFilter reads on each request.
     */
    @Autowired
    public void setConfigManager(final ConfigManager configManager) {
        this.configManager = configManager;
    }
}
