package biz.brarorex.pcng.web;

import com.google.common.collect.ImmutableMap;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A filter that allows adding additional default HTTP headers into
 * HTTP responses.
 */
public class AdditionalResponseHeaderFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(AdditionalResponseHeaderFilter.class);
    private final Map<String, String> headers;

    /**
     * Constructs with a map of headers to be added to HTTP response. Note that the headers passed in here must all
     * be valid HTTP headers.
     * @param headers header names mapped to their values
     */
    public AdditionalResponseHeaderFilter(final Map<String, String> headers) {
        this.headers = ImmutableMap.copyOf(headers);
    }

    @Override
    public void init(final FilterConfig filterConfig) {
        logger.debug("Configured default HTTP response headers: {}", this.headers);
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        final HttpServletResponse httpResponse = (HttpServletResponse) response;
        // add the headers before continuing the request, so they are always
        // present (but possibly overwritten by the servlet)
        headers.forEach(httpResponse::addHeader);

        chain.doFilter(request, response);
    }
}
